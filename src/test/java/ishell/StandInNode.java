/*
 * Joins two pseudo-terminals with socat, runs NodeStandIn.java on one end and leaves the other
 * end, port(), for iShell to open through connect(). A daemon thread copies each line the node
 * process prints into lines, each with a taken flag. waitForOutput hands out each matching line at
 * most once, so waiting twice for the same text needs two printed lines. command writes to the
 * node process's standard input, and close destroys both processes and deletes the temp directory;
 * start also registers close as a shutdown hook.
 */
package ishell;

import ishell.device.iSenseDevice;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test harness: the node stand-in (stubs/node/NodeStandIn.java) on one end of a socat
 * pseudo-terminal pair; port() is the other end, for iShell.
 */
public class StandInNode
{
    private File dir;
    private Process socat, node;
    private OutputStream commands;
    /**
     * Parallel to taken and guarded by the lines monitor: taken.get(i) tells whether lines.get(i)
     * was already returned by waitForOutput.
     */
    private final List<String> lines = new ArrayList<String>();
    private final List<Boolean> taken = new ArrayList<Boolean>();

    public static StandInNode start() throws Exception
    {
        StandInNode n = new StandInNode();
        n.dir = Files.createTempDirectory("standin").toFile();
        n.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + n.dir + "/node",
                "pty,raw,echo=0,link=" + n.port()).redirectErrorStream(true).start();
        // socat creates the links on its own schedule; this waits up to 100 × 50 ms = 5 s for
        // both, then goes on even if they are still missing.
        for (int i = 0; i < 100 && !(new File(n.dir, "node").exists() && new File(n.port()).exists()); i++)
            Thread.sleep(50);
        String java = System.getProperty("java.home") + "/bin/java";
        // The java launcher runs the single .java source file directly; the path is relative to
        // the working directory, and the node's end of the pair is its argument.
        n.node = new ProcessBuilder(java, "stubs/node/NodeStandIn.java", n.dir + "/node").redirectErrorStream(true)
                .start();
        n.commands = n.node.getOutputStream();
        // The hook kills both processes when the JVM exits, even if a test class never reaches its
        // @AfterClass.
        Runtime.getRuntime().addShutdownHook(new Thread(n::close));
        Thread reader = new Thread(() -> n.readOutput(), "stand-in output");
        // As a daemon the reader cannot keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the node process announces itself, up to 30 s; otherwise the AssertionError
        // lists everything it printed.
        n.waitForOutput("standin ready", 30000);
        return n;
    }

    private void readOutput()
    {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                synchronized (lines)
                {
                    lines.add(line);
                    taken.add(false);
                    // Wakes any waitForOutput blocked in lines.wait so it rescans.
                    lines.notifyAll();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public String port()
    {
        return dir + "/ishell";
    }

    public void command(String line)
    {
        try
        {
            // The newline ends one command; the flush sends it at once instead of leaving it
            // buffered.
            commands.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            commands.flush();
        }
        catch (Exception e)
        {
            throw new AssertionError("stand-in command failed: " + e, e);
        }
    }

    /**
     * The first not yet returned output line holding the fragment; waits for it.
     */
    public String waitForOutput(String fragment, long timeoutMs)
    {
        // An absolute deadline makes each wait shorter after a wakeup: with 5000 ms and an
        // unrelated line after 2000 ms, the next wait is about 3000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines)
        {
            while (true)
            {
                // Rescans from the start each time, so the earliest unreturned match wins, even a
                // line printed before this call.
                for (int i = 0; i < lines.size(); i++)
                {
                    if (!taken.get(i) && lines.get(i).contains(fragment))
                    {
                        taken.set(i, true);
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("stand-in printed no line with \"" + fragment + "\"; it printed:\n"
                            + String.join("\n", lines));
                try
                {
                    // wait releases the monitor so the reader thread can add lines meanwhile.
                    lines.wait(left);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public void connect() throws Exception
    {
        // The test relies on iShell opening the device in reaction to this setting; isOpen is then
        // polled up to 100 × 50 ms = 5 s.
        Settings.instance().put(SettingsKey.serial_port, port());
        for (int i = 0; i < 100 && !iSenseDevice.getISenseDevice().isOpen(); i++)
            Thread.sleep(50);
        if (!iSenseDevice.getISenseDevice().isOpen())
            throw new AssertionError("iSenseDevice did not open " + port());
    }

    public synchronized void close()
    {
        if (node != null)
            node.destroy();
        if (socat != null)
            socat.destroy();
        // listFiles gives null when the directory is gone; the loop guard covers that.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        dir.delete();
    }
}
