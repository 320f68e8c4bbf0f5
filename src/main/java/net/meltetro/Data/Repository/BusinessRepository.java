/*
 * Keeps a logging tag; the constructor accepts the Application but stores nothing from it.
 */
package net.meltetro.Data.Repository;

import android.app.Application;

public class BusinessRepository {
    private static final String TAG = "BusinessRepository";

    public BusinessRepository(Application application) {

    }
}
