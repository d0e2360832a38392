// Stand-in for Minecraft 1.21.1: the game's entry point. Runs the launcher's lines from the file named as the
// argument, or from standard input, against the game folder run/ until `quit`.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws Exception {
        GameHost host = new GameHost(Path.of("run"));
        host.start();
        boolean echo = args.length > 0;
        try (BufferedReader in = echo ? Files.newBufferedReader(Path.of(args[0])) : new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; !host.stopped() && (line = in.readLine()) != null; ) {
                if (echo && !line.isBlank()) System.out.println("> " + line);
                host.run(line);
            }
        }
        host.stop();
    }
}
