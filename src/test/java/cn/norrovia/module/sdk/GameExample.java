package cn.norrovia.module.sdk;

import cn.norrovia.base.NorroViaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's part (the host engine is not rebuilt): starts the SDK, sends each JSON command of the file
 * named by -Dcommands, one a line, and prints each command with the result that comes back.
 * mvn -q test -Dtest=GameExample -Dcommands=src/test/java/cn/norrovia/module/sdk/commands.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        NorroViaManager.init(RuntimeEnvironment.getApplication(), (cmd, data) -> results.add(cmd + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            NorroViaManager.onJsonAPI(line);
            String result = results.poll(10, TimeUnit.SECONDS);
            System.out.println("< " + (result == null ? "no result" : result));
        }
    }
}
