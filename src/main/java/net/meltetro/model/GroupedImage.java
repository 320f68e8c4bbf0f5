/*
 * Empty class with no fields, constructors or methods, so instances hold no state.
 */
package net.meltetro.model;

public class GroupedImage {
}
