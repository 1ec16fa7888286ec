/*
 * Robolectric tests of the Logger, read back from ShadowLog entries under the tag "Movin". One
 * test checks {} placeholders and the caller prefix, the other the minimum level, which resetLevel
 * sets back to 0 after each test.
 */
package com.dalrovex.utils.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import android.app.Application;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {
    @After
    public void resetLevel() {
        LoggerFactory.setMinLogLevel(0);
    }

    private String lastLine() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Movin");
        // The message of the newest entry, or null when nothing was logged.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void formatsPlaceholdersInOrderWithCallerInfo() {
        Logger logger = LoggerFactory.getLogger(LoggerTest.class);
        // Two arguments for three unescaped {}: the escaped one prints as {} and takes none, and
        // the unfilled last one stays literal.
        logger.info("map {} has {} floors, \\{} stays, {} waits", "m1", 3);
        assertTrue(lastLine(), lastLine().startsWith("[INFO] - LoggerTest("));
        assertTrue(lastLine(), lastLine().endsWith(" - map m1 has 3 floors, {} stays, {} waits"));
        // The cast passes null as one argument rather than as a null varargs array, and it prints
        // as "null".
        logger.warn("value {}", (Object) null);
        assertTrue(lastLine(), lastLine().endsWith(" - value null"));
    }

    @Test
    public void dropsMessagesBelowTheMinimumLevel() {
        Logger logger = LoggerFactory.getLogger("levels");
        // At level 3, info is dropped and error passes, so the tag holds one entry.
        LoggerFactory.setMinLogLevel(3);
        logger.info("hidden {}", 1);
        logger.error("shown {}", 2);
        assertEquals(1, ShadowLog.getLogsForTag("Movin").size());
        assertTrue(lastLine().startsWith("[ERROR]"));
    }
}
