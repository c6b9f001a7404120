/*
 * Stand-in for the Flutter embedding: the host activity. onCreate creates a FlutterEngine and
 * hands it to configureFlutterEngine; a run reaches that engine through getFlutterEngine() or,
 * for the activity last created, the static getCurrentFlutterEngine().
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An Activity that owns one FlutterEngine from onCreate on.
 */
public class FlutterActivity extends Activity {
    private static FlutterEngine currentEngine;
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        currentEngine = flutterEngine;
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        if (currentEngine == flutterEngine) {
            currentEngine = null;
        }
        super.onDestroy();
    }

    /**
     * Called once from onCreate with the new engine, for subclasses to register their channels.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * This activity's engine; null before onCreate.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * The engine of the FlutterActivity created last, until that activity is destroyed; else null.
     */
    public static FlutterEngine getCurrentFlutterEngine() {
        return currentEngine;
    }
}
