/* Stand-in for ja.burhanrashid52:photoeditor (not served by Maven Central): only the members this app calls. */
package ja.burhanrashid52.photoeditor;

/** What kind of edit a listener call is about. */
public enum ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE
}
