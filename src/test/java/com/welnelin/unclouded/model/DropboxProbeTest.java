package com.welnelin.unclouded.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropboxProviderTest.ShadowEGL.class)
public class DropboxProbeTest {
    @Test public void a() throws Exception {
        Class<?> c = Class.forName("com.google.android.gles_jni.EGLImpl", false, getClass().getClassLoader());
        System.out.println("PROBE loader " + c.getClassLoader());
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) if (m.getName().contains("nativeClassInit") || m.getName().contains("robo")) System.out.println("PROBE " + m);
        System.out.println("PROBE egl " + javax.microedition.khronos.egl.EGLContext.getEGL());
    }
}
