package com.example.administrator.flashlight2;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

/**
 * The app's Application, named in the manifest, so that AbstractApplication.getApplication() is
 * the running app.
 */
public class FlashlightApplication extends AbstractApplication {
}
