/*
 * Defines only a private log tag constant and no behavior.
 */
package net.meltetro.util.Business;

public class BusinessUtil {

    private static final String TAG = BusinessUtil.class.getSimpleName();

}
