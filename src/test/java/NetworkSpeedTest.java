/*
 * Tests NetworkSpeed end to end by launching it in child JVMs that use this JVM's java binary and
 * class path, gathering each child's merged output on a daemon thread and matching it against
 * patterns within a deadline. Class setup starts one shared server on an ephemeral port, reads the
 * port from its "Listening on" line, then starts a download client and an upload client against
 * it, which three tests rely on. Other tests start their own children. Every child is recorded in
 * a shared list so class teardown can kill any still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs NetworkSpeed the way its users do: every server and client is a child JVM on 127.0.0.1.
 */
public class NetworkSpeedTest {

    /**
     * Group 1 captures the port printed after localport=, which is how the test learns the port
     * when a server is started with 0.
     */
    private static final Pattern LISTENING = Pattern.compile( "Listening on .*localport=(\\d+)" );
    /**
     * Multiline mode lets ^ match at every line start; group 1 is the byte count of one report
     * line.
     */
    private static final Pattern REPORT = Pattern.compile( "(?m)^(\\d+) bytes transmitted over the last \\d+ milliseconds for a speed of " );
    private static final Pattern USAGE = Pattern.compile( "NetworkSpeed client \\[host\\] \\[port\\] up\\|down" );
    /**
     * Each Child adds itself on creation; the list is only read at teardown.
     */
    private static final List<Child> itsChildren = new ArrayList<>();

    /** A child JVM whose output, standard error included, is gathered as it comes. */
    private static final class Child {
        private final Process       itsProcess;
        private final StringBuilder itsOutput = new StringBuilder();

        Child( final String... words ) throws IOException {
            // Arguments come after the class path, so leading -D words become system properties of
            // the child, as with the upload client and the daemon server.
            final List<String> command = new ArrayList<>( List.of( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ) ) );
            command.addAll( List.of( words ) );
            // Merging standard error lets await also find exception traces, such as the
            // ConnectException.
            itsProcess = new ProcessBuilder( command ).redirectErrorStream( true ).start();
            itsChildren.add( this );
            // Reads until end of stream; each appended line wakes any await blocked on the same
            // builder.
            final Thread reader = new Thread( () -> {
                try ( BufferedReader in = new BufferedReader( new InputStreamReader( itsProcess.getInputStream() ) ) ) {
                    for ( String line; ( line = in.readLine() ) != null; ) {
                        synchronized ( itsOutput ) {
                            itsOutput.append( line ).append( '\n' );
                            itsOutput.notifyAll();
                        }
                    }
                }
                catch ( IOException e ) {
                    // the child is gone
                }
            } );
            // As a daemon, a reader on a stuck child cannot keep the test JVM alive.
            reader.setDaemon( true );
            reader.start();
        }

        /** Waits until the output holds a match of the pattern, and returns it. */
        Matcher await( final Pattern pattern, final long seconds ) throws InterruptedException {
            final long deadline = System.currentTimeMillis() + seconds * 1000;
            synchronized ( itsOutput ) {
                while ( true ) {
                    // Each wake rescans all output so far, so a match printed before await was
                    // called is still found.
                    final Matcher m = pattern.matcher( itsOutput );
                    if ( m.find() ) {
                        return m;
                    }
                    final long left = deadline - System.currentTimeMillis();
                    // Once the deadline passes this fails with all output gathered; requiring left
                    // > 0 also keeps wait from receiving 0, which would wait with no limit.
                    assertTrue( "no " + pattern + " in:\n" + itsOutput, left > 0 );
                    itsOutput.wait( left );
                }
            }
        }

        /**
         * A newline on the child's standard input is the quit signal the server and clients wait
         * for.
         */
        void pressEnter() throws IOException {
            itsProcess.getOutputStream().write( '\n' );
            itsProcess.getOutputStream().flush();
        }

        int exitStatus( final long seconds ) throws InterruptedException {
            // exitValue is read only after waitFor has reported that the child ended.
            assertTrue( "still running", itsProcess.waitFor( seconds, TimeUnit.SECONDS ) );
            return itsProcess.exitValue();
        }
    }

    private static Child itsServer;
    private static int   itsPort;
    private static Child itsDownload;
    private static Child itsUpload;

    @BeforeClass
    public static void startServerAndClients() throws Exception {
        itsServer = new Child( "NetworkSpeed", "server", "0" );
        itsPort = Integer.parseInt( itsServer.await( LISTENING, 20 ).group( 1 ) );
        // Both clients run at once, so the suite waits for one 10-second report, not two.
        itsDownload = new Child( "NetworkSpeed", "client", "127.0.0.1", "" + itsPort, "down" );
        // With a buffer size of 1000, a byte count that is a multiple of 1000 shows that only
        // whole buffers were written.
        itsUpload = new Child( "-Dbuffer-size=1000", "NetworkSpeed", "client", "127.0.0.1", "" + itsPort, "up" );
    }

    @AfterClass
    public static void stopChildren() {
        // Kills the shared server and any child that a failing test left running.
        itsChildren.forEach( child -> child.itsProcess.destroyForcibly() );
    }

    @Test
    public void usagePrintsAndExitsWithStatusOne() throws Exception {
        // The first run gives no mode, the second an unknown direction; both must print usage and
        // exit with 1.
        for ( final String[] words : new String[][] { { "NetworkSpeed" }, { "NetworkSpeed", "client", "127.0.0.1", "1", "sideways" } } ) {
            final Child child = new Child( words );
            assertEquals( 1, child.exitStatus( 20 ) );
            child.await( USAGE, 5 );
        }
    }

    @Test
    public void downloadReportsSpeedAndQuitsOnEnter() throws Exception {
        itsDownload.await( REPORT, 40 );
        itsDownload.pressEnter();
        assertEquals( 0, itsDownload.exitStatus( 20 ) );
    }

    @Test
    public void uploadWritesBuffersOfTheSetSize() throws Exception {
        final long bytes = Long.parseLong( itsUpload.await( REPORT, 40 ).group( 1 ) );
        // For example, 25000 passes but 25500 or 0 fails.
        assertTrue( bytes + " bytes", bytes > 0 && bytes % 1000 == 0 );
        itsUpload.pressEnter();
        assertEquals( 0, itsUpload.exitStatus( 20 ) );
    }

    @Test
    public void serverClosesConnectionOnUnknownCommandAndGoesOnServing() throws Exception {
        try ( Socket s = new Socket( "127.0.0.1", itsPort ) ) {
            s.setSoTimeout( 20000 );
            // 'x' is byte 120, the number the server's log line names; read returning -1 means the
            // server closed the connection.
            s.getOutputStream().write( 'x' );
            assertEquals( -1, s.getInputStream().read() );
        }
        itsServer.await( Pattern.compile( "Unrecognized command 120 on connection " ), 5 );
        try ( Socket s = new Socket( "127.0.0.1", itsPort ) ) {
            s.setSoTimeout( 20000 );
            // A fresh connection sending 'd' gets data back, which shows the server kept serving
            // after the bad command.
            s.getOutputStream().write( 'd' );
            assertTrue( s.getInputStream().read() >= 0 );
        }
    }

    @Test
    public void serverQuitsOnEnterAndOnEndOfInput() throws Exception {
        final Child server = new Child( "NetworkSpeed", "server", "0" );
        server.await( LISTENING, 20 );
        server.pressEnter();
        assertEquals( 0, server.exitStatus( 5 ) );
        // Input that ends at once races the acceptor's start: either way the server must end.
        final Child closed = new Child( "NetworkSpeed", "server", "0" );
        // Closing standard input gives the server end of input at once.
        closed.itsProcess.getOutputStream().close();
        assertEquals( 0, closed.exitStatus( 20 ) );
        // A connection accepted after ENTER starts a thread after the stop, which must still end.
        final Child busy = new Child( "NetworkSpeed", "server", "0" );
        final int port = Integer.parseInt( busy.await( LISTENING, 20 ).group( 1 ) );
        // Connects and closes every 10 ms until a connect fails, so connections keep arriving
        // around the moment ENTER is pressed.
        final Thread connector = new Thread( () -> {
            try {
                while ( true ) {
                    new Socket( "127.0.0.1", port ).close();
                    Thread.sleep( 10 );
                }
            }
            catch ( Exception e ) {
                // the server is gone
            }
        } );
        connector.setDaemon( true );
        connector.start();
        busy.pressEnter();
        assertEquals( 0, busy.exitStatus( 20 ) );
    }

    @Test
    public void daemonRunsWithoutConsoleUntilDestroyed() throws Exception {
        final Child daemon = new Child( "-Ddaemon=true", "NetworkSpeed", "server", "0" );
        // With standard input closed, a server watching the console would see end of input;
        // staying alive shows daemon mode does not.
        daemon.itsProcess.getOutputStream().close();
        daemon.await( LISTENING, 20 );
        Thread.sleep( 3000 );
        assertTrue( daemon.itsProcess.isAlive() );
        assertFalse( daemon.itsOutput.toString().contains( "Press <ENTER> to quit." ) );
        daemon.itsProcess.destroy();
        // Only the ending is awaited; the status after destroy is not checked.
        daemon.exitStatus( 20 );
    }

    @Test
    public void clientExitsWithStatusTwoWhenNothingListens() throws Exception {
        final int port;
        // Binding port 0 and closing at once yields a port that nothing is listening on, so the
        // client's connect is refused.
        try ( ServerSocket free = new ServerSocket( 0 ) ) {
            port = free.getLocalPort();
        }
        final Child client = new Child( "NetworkSpeed", "client", "127.0.0.1", "" + port, "down" );
        assertEquals( 2, client.exitStatus( 20 ) );
        client.await( Pattern.compile( "java\\.net\\.ConnectException" ), 5 );
    }
}
