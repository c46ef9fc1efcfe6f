/*
 * Robolectric tests of DexLoader against the module jar and entry.xml packaged as assets. setUp
 * points CommonVars.context at the host application, and tearDown calls DexLoader.destroy.
 * reload() destroys before calling createDispatchers, so each call does a full load. The tests pin
 * that loading copies the assets into files/UCPaySDK/jars and binds both commands to one module.
 * They also pin that an older, empty or broken entry.xml is replaced from the assets, that a
 * missing context or an unloadable class gives null, and that a changed optimized file is deleted
 * with an error logged.
 */
package cn.uc.paysdk.dexloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.stub.PayModule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {

    private Application app;
    private File jars;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The loader takes its context from this static field.
        CommonVars.context = app;
        jars = new File(app.getFilesDir(), "UCPaySDK/jars");
    }

    @After
    public void tearDown() {
        DexLoader.destroy();
        CommonVars.context = null;
    }

    @Test
    public void load() throws Exception {
        Map<Commands, IDispatcher> dispatchers = reload();
        PayModule module = PayModule.getInstance();

        assertEquals(assetEntryXml(), read(new File(jars, "entry.xml")));
        assertTrue(new File(jars, "pay.jar").length() > 0);
        assertEquals(2, dispatchers.size());
        assertSame(module, dispatchers.get(Commands.INIT));
        assertSame(module, dispatchers.get(Commands.PAY));
        // register got the same map object, so emptying it in destroy also empties the module's
        // map.
        assertSame(dispatchers, module.dispatchers);
        assertEquals("7.0.2.7", module.version);
        assertSame(SdkListener.getSdkListener(), module.listener);
        assertSame(app, module.context);

        DexLoader loader = DexLoader.getInstance2();
        assertSame(module, loader.getDispatcherByName("pay"));
        assertNull(loader.getDispatcherByName("other"));
        assertSame(module, loader.getDispatcherByCommand(Commands.PAY));
        // A second call on the loaded instance returns that same map object.
        assertSame(dispatchers, loader.createDispatchers());

        DexLoader.destroy();
        // destroy clears the returned map in place and leaves no dispatcher reachable by command.
        assertTrue(dispatchers.isEmpty());
        assertNull(DexLoader.getInstance2().getDispatcherByCommand(Commands.PAY));
    }

    @Test
    public void noContext() {
        CommonVars.context = null;
        assertNull(DexLoader.getInstance2().createDispatchers());
    }

    @Test
    public void olderOrEmptyEntryXmlIsExtractedAgain() throws Exception {
        reload();
        String asset = assetEntryXml();
        File entryXml = new File(jars, "entry.xml");

        write(entryXml, asset.replace("7.0.2.7", "7.0.2.6"));
        assertNotNull(reload());
        assertEquals(asset, read(entryXml));

        write(entryXml, "");
        assertNotNull(reload());
        assertEquals(asset, read(entryXml));

        // Versions compare as numbers: 7.0.2.10 is newer, and the file is kept.
        String newer = asset.replace("7.0.2.7", "7.0.2.10");
        write(entryXml, newer);
        assertNotNull(reload());
        assertEquals(newer, read(entryXml));
    }

    @Test
    public void badEntryXmlIsClearedAndLoadedAgainFromAssets() throws Exception {
        reload();
        String asset = assetEntryXml();
        File entryXml = new File(jars, "entry.xml");
        // One copy names a class that does not exist, and the other routes commands to an
        // undeclared module; each must end up as the asset file with both dispatchers.
        String[] broken = {
                asset.replace("cn.uc.paysdk.stub.PayModule", "cn.uc.paysdk.stub.Missing"),
                asset.replace("module=\"pay\"", "module=\"gone\"")};
        for (String content : broken) {
            write(entryXml, content);
            Map<Commands, IDispatcher> dispatchers = reload();
            assertEquals(2, dispatchers.size());
            assertEquals(asset, read(entryXml));
        }
    }

    @Test
    public void failingAgainAfterTheRetryGivesNull() {
        // The app's class loader cannot see the module, so every load fails.
        CommonVars.context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public ClassLoader getClassLoader() {
                // A loader whose parent is null sees only bootstrap classes, so the module class
                // is not found.
                return new ClassLoader(null) {
                };
            }
        };
        assertNull(DexLoader.getInstance2().createDispatchers());
    }

    @Test
    public void changedOptimizedFileFailsVerification() throws Exception {
        reload();
        File odex = new File(jars, "odex/pay.dex");
        write(odex, "optimized");
        // Two reloads with the file unchanged log no digest error and leave the file in place.
        assertNotNull(reload());
        assertNotNull(reload());
        assertTrue(odex.exists());
        assertFalse(markedErrors().contains("init.module_md5_error"));

        // New content changes the digest, so the next reload logs module_md5_error and deletes the
        // file.
        write(odex, "changed");
        assertNotNull(reload());
        assertTrue(markedErrors().contains("init.module_md5_error"));
        assertFalse(odex.exists());
    }

    /**
     * Destroying first makes each call a full load rather than a return of the cached map.
     */
    private static Map<Commands, IDispatcher> reload() {
        DexLoader.destroy();
        return DexLoader.getInstance2().createDispatchers();
    }

    private String assetEntryXml() throws Exception {
        try (InputStream in = app.getAssets().open("UCPaySDK/jars/entry.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Joins the messages logged under the Logger tag, one per line, for substring checks.
     */
    private static String markedErrors() {
        StringBuilder errors = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
            errors.append(item.msg).append('\n');
        }
        return errors.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
