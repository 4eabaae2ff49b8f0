/*
 * Measures TCP throughput between two runs of the program: one acts as a server that accepts
 * connections, and the other acts as a client. The client sends one command byte ('u' or 'd') and
 * then either streams a fixed random buffer or reads into a scratch buffer, printing an averaged
 * speed roughly every ten seconds. Each worker thread extends MonitoredThread, which adds itself
 * to a shared counter when constructed and removes itself when run ends. A single volatile flag,
 * cleared by stopAllThreads on ENTER or from the shutdown hook, is checked by every worker loop.
 * waitForAllThreads then blocks until the counter reaches zero before the process exits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

public class NetworkSpeed {

    /**
     * Every MonitoredThread is created in this group.
     */
    private static final ThreadGroup THREAD_GROUP = new ThreadGroup( "NetworkSpeed" );
    /**
     * Boolean.getBoolean reads the system property "daemon" and gives false when it is absent.
     * When it is true, main skips the ENTER prompt.
     */
    private static final boolean     IS_DAEMON = Boolean.getBoolean( "daemon" );
    /**
     * The default is true when the property is unset, and any value other than "true" (ignoring
     * case) gives false.
     */
    private static final boolean     TCP_NO_DELAY = Boolean.valueOf( System.getProperty( "tcpNoDelay", "true" ) ).booleanValue();
    /**
     * Integer.getInteger falls back to 65536 when the property is missing or does not parse as an
     * int.
     */
    private static final int         BUFFER_SIZE = Integer.getInteger( "buffer-size", 64 * 1024 ).intValue(); // 64 KB
    /**
     * All reading threads share this buffer at once; the bytes read are only discarded, so
     * concurrent overwrites are harmless.
     */
    private static final byte[]      SCRAP_BUFFER = new byte[BUFFER_SIZE]; // no need to clear it
    /**
     * Written only in the static block below and read afterwards, so every sending thread writes
     * the same bytes.
     */
    final static byte[]              BIG_BUFFER_OF_RANDOM_DATA = new byte[BUFFER_SIZE]; // no need to clear it
    static {
        new Random().nextBytes( BIG_BUFFER_OF_RANDOM_DATA );
    }

    public static void main( final String[] args ) {
        if ( args.length < 1 ) {
            usage();
            return;
        }

        // Clears the flag when the JVM shuts down, for example on Ctrl-C, so that worker loops
        // stop at their next check.
        Runtime.getRuntime().addShutdownHook( new Thread( "NetworkSpeed ShutdownHook" ) {
            public void run() {
                stopAllThreads();
            }
        });

        try {
            if ( "server".equals( args[0] ) ) {
                // The port is 0 unless exactly two arguments are given, so "server 5000 x" also
                // binds an OS-chosen port. ServerListener prints the socket, which shows the
                // actual port.
                final int port = ( args.length == 2 ) ? Integer.parseInt( args[1] ) : 0;
                // A bind failure throws IOException, which the catch below turns into exit status
                // 2.
                new ServerListener( new ServerSocket( port ) ).start();
            } else if ( "client".equals( args[0] ) ) {
                if ( args.length != 4 ) {
                    usage();
                    return;
                }
                final String host = args[1];
                final int    port = Integer.parseInt( args[2] );
                final String upOrDown = args[3];
                if ( "up".equals( upOrDown ) || "down".equals( upOrDown ) ) {
                    // Connecting here in main means an unreachable host ends the process through
                    // the catch with status 2.
                    Socket s = new Socket( host, port );
                    s.setTcpNoDelay( TCP_NO_DELAY );
                    new ClientConnection( s, "up".equals( upOrDown ) ).start();
                } else {
                    usage();
                    return;
                }
            } else {
                usage();
                return;
            }

            // In daemon mode nothing here clears the flag, so waitForAllThreads returns only after
            // workers end on their own or the shutdown hook stops them.
            if ( ! IS_DAEMON ) {
                System.out.println( "Press <ENTER> to quit." );
                // Returns on the first byte of input or at end of input.
                System.in.read();
                stopAllThreads();
            }
            waitForAllThreads();
            // Reached after the thread count drops to zero or the wait is interrupted.
            System.exit(0);
        }
        catch ( IOException e ) {
            e.printStackTrace();
            System.exit(2);
        }
    }

    /**
     * Prints help and ends the process with status 1.
     */
    private static void usage() {
        System.out.println( "NetworkSpeed server [port]?" );
        System.out.println( "  [port] The port number that the server will be listening on." );
        System.out.println( "    If unspecified, the operating system will allocate an ephemeral port." );
        System.out.println( "" );
        System.out.println( "NetworkSpeed client [host] [port] up|down" );
        System.out.println( "  [host] The host address (IP or hostname)." );
        System.out.println( "  [port] The port number that the server will be listening on." );
        System.out.println( "  up|down Whether you want to test upload speed (client to server) or" );
        System.out.println( "    download speed (server to client)." );
        System.out.println( "" );
        System.out.println( "System properties:" );
        System.out.println( "  int buffer-size : size of the buffer that is passed to OutputStream.write." );
        System.out.println( "    This is expressed in bytes." );
        System.out.println( "  boolean daemon : set to 'true' if the tool will run in the background" );
        System.out.println( "    without a console." );
        System.out.println( "  boolean tcpNoDelay : value set on Socket.setTcpNoDelay(boolean). Defaults to 'true'." );
        System.exit(1);
    }
    
    /**
     * Only ever cleared, never set back to true. Worker loops read it without the lock, and
     * volatile makes the cleared value visible to them.
     */
    private static volatile boolean itMustContinue = true;
    /** That lock is also used to protect this class' shared state. */
    private static final Object itsThreadCountMonitor = new Object();
    /**
     * Counts MonitoredThreads that have been constructed but whose run has not yet finished. It is
     * guarded by itsThreadCountMonitor.
     */
    private static int          itsThreadCount;
    
    private static void stopAllThreads() {
        synchronized ( itsThreadCountMonitor ) {
            // we don't have to be synchronous to modify itMustContinue
            // but we do have to be synchronous to read it since we check
            // if it will be set to false before waiting for the threads
            // to die.
            itMustContinue = false;
        }
    }
    
    /**
     * Rechecks the count on each notify from threadStopped and at least every 3 seconds. An
     * interrupt returns early even if threads are still counted.
     */
    private static void waitForAllThreads() {
        synchronized ( itsThreadCountMonitor ) {
            while ( itsThreadCount > 0 ) {
                try {
                    itsThreadCountMonitor.wait( 3000 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
    
    /**
     * Called from the MonitoredThread constructor, so the count rises before start.
     */
    private static void threadCreated() {
        synchronized ( itsThreadCountMonitor ) {
            itsThreadCount++;
        }
    }

    /**
     * Reading under the same lock as stopAllThreads means a thread that starts after the stop sees
     * false.
     */
    private static boolean threadStarted() {
        synchronized ( itsThreadCountMonitor ) {
            return itMustContinue;
        }
    }
    
    /**
     * The decrement and the notify happen under the lock that waitForAllThreads waits on, so the
     * waiter cannot miss the change.
     */
    private static void threadStopped() {
        synchronized ( itsThreadCountMonitor ) {
            itsThreadCount--;
            itsThreadCountMonitor.notify();
        }
    }
    
    /*
     * This class lets us know when all
     * the threads that we create have terminated.
     */
    private static abstract class MonitoredThread extends Thread {
        protected MonitoredThread( final String name ) {
            super( THREAD_GROUP, name );
            threadCreated(); // this must have been done JVM-wide before start()
                             // is called or threads will self-terminate before
                             // they have been counted.
        }
        
        /**
         * The nested finally makes threadStopped run even if cleanup throws, so the count always
         * goes back down once run is entered.
         */
        public void run() {
            try { 
                // Returning here still runs the finally, so a thread started after the stop is
                // cleaned up and counted as stopped.
                if ( ! threadStarted() ) {
                    return;
                }
                doRun();
            }
            finally {
                try {
                    cleanup();
                }
                finally {
                    threadStopped();
                }
            }
        }
        
        /**
         * This method does the actual work.
         */
        protected abstract void doRun();
        
        /**
         * Runs after doRun, or right after the early return in run, so resources are released
         * either way.
         */
        protected abstract void cleanup();
    }
    
    private static final class ServerListener extends MonitoredThread {
        private final ServerSocket itsServerSocket;
        
        /**
         * As a daemon thread, this one cannot keep the JVM alive while it is blocked in accept.
         */
        ServerListener( final ServerSocket ss ) throws IOException {
            super( "Socket Acceptor" );
            itsServerSocket = ss;
            // A timed accept lets the loop recheck the flag while no client connects.
            itsServerSocket.setSoTimeout( 1000 );
            setDaemon( true );
        }

        protected void doRun() {
            System.out.println( "Listening on " + itsServerSocket );
            // The flag is checked between accepts and after each second without one. An accept or
            // setup failure is logged and the loop goes on.
            while ( itMustContinue ) {
                try {
                    final Socket s = itsServerSocket.accept();
                    s.setTcpNoDelay( TCP_NO_DELAY );
                    new ServerConnection( s ).start();
                }
                catch ( SocketTimeoutException e ) {
                    // no client this second: recheck the flag
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Closing the listening socket stops new clients. Connections that were already accepted
         * belong to their own threads.
         */
        protected void cleanup() {
            try {
                itsServerSocket.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
    
    private static final class ServerConnection extends MonitoredThread {
        private final Socket itsSocket;
        
        ServerConnection( final Socket s ) {
            super( "Server Connection" );
            itsSocket = s;
            setDaemon( true );
        }
        
        /**
         * The first byte selects the direction: 'd' streams data to the client, 'u' drains data
         * from it, and -1 means the peer closed before sending a command.
         */
        protected void doRun() {
            try {
                System.out.println( "Opening connection to " + itsSocket + "(send=" + itsSocket.getSendBufferSize() + " recv=" + itsSocket.getReceiveBufferSize() + ")");
                final InputStream is = itsSocket.getInputStream();
                final int upOrDown = is.read();
                if ( upOrDown < 0 ) {
                    return;
                } else if ( 'd' == upOrDown ) {
                    // client wants to download
                    final OutputStream os = itsSocket.getOutputStream();
                    // A write to a closed peer throws, and the catch below reports it.
                    while ( itMustContinue ) {
                        os.write( BIG_BUFFER_OF_RANDOM_DATA );
                    }
                } else if ( 'u' == upOrDown ) {
                    // client wants to upload
                    while ( itMustContinue ) {
                        // The data read is thrown away; only end of stream (-1) ends the loop
                        // before the flag is cleared.
                        final int avail = is.read( SCRAP_BUFFER );
                        if ( avail < 0 ) {
                            return;
                        }
                    }
                } else {
                    // The byte is printed as an int, so an 'x' shows as 120.
                    System.out.println( "Unrecognized command " + upOrDown + " on connection " + itsSocket );
                    return;
                }
            }
            catch ( Exception e ) {
                // Holding the stream's lock keeps this message and the stack trace together when
                // several connection threads fail at once.
                synchronized ( System.out ) {
                    System.out.println( "Problem with connection " + itsSocket );
                    e.printStackTrace( System.out );
                }
            }
        }
        
        /**
         * Any failure while closing is ignored, so run still goes on to threadStopped.
         */
        protected void cleanup() {
            System.out.println( "Terminating connection to " + itsSocket );
            try {
                itsSocket.close();
            }
            catch ( Throwable thr ) {
                // do nothing
            }
        }
    }
    
    private static final class ClientConnection extends MonitoredThread {
        private final Socket  itsSocket;
        private final boolean itsIsUpload;
        
        ClientConnection( final Socket s, final boolean up ) {
            super( "Client Connection" );
            itsSocket = s;
            itsIsUpload = up;
            setDaemon( true );
        }
        
        protected void doRun() {
            try {
                System.out.println( "Opening connection to " + itsSocket + "(send=" + itsSocket.getSendBufferSize() + " recv=" + itsSocket.getReceiveBufferSize() + ")");
                final InputStream  is = itsSocket.getInputStream();
                final OutputStream os = itsSocket.getOutputStream();
                // The reporting period in milliseconds.
                final long intervalInMilliSeconds = 10000;

                if ( itsIsUpload ) {
                    // The server reads exactly one byte before any payload, so the command must be
                    // the first thing written.
                    os.write('u');
                } else {
                    os.write('d');
                }

                long transmitted = 0;
                long start = System.currentTimeMillis();
                while ( itMustContinue ) {
                    if ( itsIsUpload ) {
                        os.write( BIG_BUFFER_OF_RANDOM_DATA );
                        // The whole array length is counted because write(byte[]) either writes
                        // every byte or throws.
                        transmitted += BIG_BUFFER_OF_RANDOM_DATA.length;
                    } else {
                        final int avail = is.read( SCRAP_BUFFER );
                        if ( avail < 0 ) {
                            return;
                        }
                        transmitted += avail;
                    }
                    final long stop = System.currentTimeMillis();
                    // abs keeps elapsed non-negative if the wall clock steps backwards.
                    final long elapsed = Math.abs( stop - start );
                    // Reporting only once elapsed exceeds 10000 ms guarantees the division below
                    // is not by zero.
                    if ( elapsed > intervalInMilliSeconds ) {
                        // Gives bytes per second. For example, 655360000 bytes over 10000 ms gives
                        // 65536000 B/s, which prints as 62 MBps.
                        final long average = (1000 * transmitted) / elapsed;
                        final String speed;
                        if (average > 1024 * 1024) {
                            speed = Long.toString(average / (1024 * 1024)) + " MBps (megabytes per second).";
                        } else if (average > 1024) {
                            speed = Long.toString(average / 1024) + " KBps (kilobytes per second).";
                        } else {
                            speed = Long.toString(average) + " Bps (bytes per second).";
                        }
                        // The Mbps figure multiplies by 8 and divides by 1048576, so 65536000 B/s
                        // shows as 500 Mbps.
                        System.out.println(Long.toString(transmitted) + " bytes transmitted over the last " + elapsed + " milliseconds for a speed of " + speed + " (" + ((average * 8) / (1024 * 1024)) + " Mbps)");
                        // Resetting both values makes each report cover only its own interval.
                        start = stop;
                        transmitted = 0;
                    }
                }
            }
            catch ( Throwable thr ) {
                // Catching Throwable prints any failure, such as the peer closing mid-transfer.
                // The finally in run then closes the socket and lowers the thread count.
                thr.printStackTrace();
            }
        }
        
        protected void cleanup() {
            System.out.println( "Terminating connection to " + itsSocket );
            try {
                itsSocket.close();
            }
            catch ( Throwable thr ) {
                thr.printStackTrace();
            }
        }
    }
}
