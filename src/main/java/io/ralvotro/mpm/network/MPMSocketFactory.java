/*
 * Replaces the socket implementation of new Sockets with TracingSocketImpl, which wraps the
 * platform implementation and passes every call to it through reflected SocketImpl methods. The
 * constructor looks up the platform factory method or constructor and the protected methods once,
 * then shares them across all sockets. The wrapped input and output streams report each chunk to
 * sent and received. Together these run a small per-connection state machine: gather a request
 * head, parse it into a pending HttpData, gather response heads until a final status arrives, then
 * filter and collect. Once a connection is marked not HTTP, sent ignores it for good and received
 * finds no pending request.
 */
package io.ralvotro.mpm.network;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.SocketOption;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Gives every new Socket an implementation that hands each call to the platform implementation
 * and watches the bytes going through it. Each plain HTTP/1.x exchange on the connection (keep-alive
 * connections carry several) becomes one HttpData for HttpCollector: the request head gives the
 * method, path, query and Host, the response head gives the status. Traffic that does not start
 * with a request line, such as TLS, passes untouched and is never recorded.
 *
 * The platform methods are protected, so they are called by reflection. On JDK 17 this needs
 * --add-opens java.base/java.net=ALL-UNNAMED; without it the constructor throws an IOException
 * and the factory is never installed.
 */
public class MPMSocketFactory implements SocketImplFactory {
    /**
     * A request or response head longer than this is not taken for HTTP.
     */
    private static final int MAX_HEAD = 64 * 1024;

    /**
     * Set on JDKs that have createPlatformSocketImpl; when it is null, mPlain is used instead.
     */
    private Method mPlatform;
    private Constructor<?> mPlain;
    /**
     * Every method here is required: if any lookup fails, the constructor throws and no factory
     * exists.
     */
    private final Method mCreate, mConnectHost, mConnectAddress, mConnectSocketAddress, mBind, mListen,
            mAccept, mInputStream, mOutputStream, mAvailable, mClose, mShutdownInput, mShutdownOutput,
            mFileDescriptor, mInetAddress, mPort, mLocalPort, mSupportsUrgentData, mSendUrgentData;
    // Options by SocketOption, where the platform has them (JDK 9, Android 13)
    private Method mSetOption, mGetOption, mSupportedOptions;

    public MPMSocketFactory() throws IOException {
        try {
            // Finding the factory method first decides which of mPlatform or mPlain
            // createSocketImpl uses.
            try {
                // JDK 13 and later
                mPlatform = access(SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class));
            } catch (NoSuchMethodException e) {
                // Android and older JDKs
                mPlain = Class.forName("java.net.PlainSocketImpl").getDeclaredConstructor();
                mPlain.setAccessible(true);
            }
            mCreate = method("create", boolean.class);
            mConnectHost = method("connect", String.class, int.class);
            mConnectAddress = method("connect", InetAddress.class, int.class);
            mConnectSocketAddress = method("connect", SocketAddress.class, int.class);
            mBind = method("bind", InetAddress.class, int.class);
            mListen = method("listen", int.class);
            mAccept = method("accept", SocketImpl.class);
            mInputStream = method("getInputStream");
            mOutputStream = method("getOutputStream");
            mAvailable = method("available");
            mClose = method("close");
            mShutdownInput = method("shutdownInput");
            mShutdownOutput = method("shutdownOutput");
            mFileDescriptor = method("getFileDescriptor");
            mInetAddress = method("getInetAddress");
            mPort = method("getPort");
            mLocalPort = method("getLocalPort");
            mSupportsUrgentData = method("supportsUrgentData");
            mSendUrgentData = method("sendUrgentData", int.class);
            // These three are optional. When the platform lacks them, the fields stay null and
            // construction still succeeds.
            try {
                mSetOption = method("setOption", SocketOption.class, Object.class);
                mGetOption = method("getOption", SocketOption.class);
                mSupportedOptions = method("supportedOptions");
            } catch (NoSuchMethodException e) {
                Logger.d("MPM", LogOption.Type.SOCKET, "MPMSocketFactory", "No SocketOption methods");
            }
        } catch (Exception e) {
            // Catches lookup and reflection failures, including the RuntimeException setAccessible
            // throws when the module is not opened, and reports them all as one IOException.
            throw new IOException("Platform socket implementation not reachable: " + e, e);
        }
    }

    private static Method method(String name, Class<?>... types) throws NoSuchMethodException {
        // Methods are looked up on SocketImpl itself; invoking one on the delegate dispatches to
        // the platform subclass's override.
        return access(SocketImpl.class.getDeclaredMethod(name, types));
    }

    private static Method access(Method method) {
        method.setAccessible(true);
        return method;
    }

    @Override
    public SocketImpl createSocketImpl() {
        try {
            // Each new socket gets its own platform implementation and its own exchange state; the
            // factory method is invoked with false.
            return new TracingSocketImpl(mPlatform != null ? (SocketImpl) mPlatform.invoke(null, false) : (SocketImpl) mPlain.newInstance());
        } catch (Exception e) {
            // createSocketImpl cannot throw checked exceptions, so any failure becomes an
            // IllegalStateException for the Socket being built.
            throw new IllegalStateException("Cannot create platform socket implementation", e);
        }
    }

    /**
     * Calls a platform method and rethrows what it threw.
     */
    private static Object call(Method method, SocketImpl target, Object... args) throws IOException {
        try {
            // Unwraps the invocation so callers see the platform's own IOException or runtime
            // error; a checked cause of another kind is wrapped in an IOException.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException(cause);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * For the overrides that declare no IOException: a checked failure is turned into an
     * UncheckedIOException.
     */
    private static Object get(Method method, SocketImpl target) {
        try {
            return call(method, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the index of the blank line that ends a head in the bytes, or -1.
     */
    private static int headEnd(byte[] bytes) {
        // Stops at i + 3 < length so the four-byte lookahead stays in range. Example: for "GET /
        // HTTP/1.1\r\nHost: a\r\n\r\n" it returns 23, the index of the first CR of the final CRLF
        // pair. Bytes before that index form the head, and any body starts at index + 4.
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private class TracingSocketImpl extends SocketImpl {
        private final SocketImpl delegate;

        // Exchange state, guarded by this: the head being gathered (request first, then response),
        // the request waiting for its response, and whether the connection turned out not to be HTTP.
        private final ByteArrayOutputStream head = new ByteArrayOutputStream();
        /**
         * Non-null from a complete request head until its final response head; while it is set,
         * written bytes are not parsed.
         */
        private HttpData pending;
        /**
         * Time the first byte of the current request head was written.
         */
        private long startTime;
        /**
         * Once true it stays true for the life of the connection, and neither direction is parsed
         * again.
         */
        private boolean notHttp;

        TracingSocketImpl(SocketImpl delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void create(boolean stream) throws IOException {
            call(mCreate, delegate, stream);
        }

        @Override
        protected void connect(String host, int port) throws IOException {
            call(mConnectHost, delegate, host, port);
        }

        @Override
        protected void connect(InetAddress address, int port) throws IOException {
            call(mConnectAddress, delegate, address, port);
        }

        @Override
        protected void connect(SocketAddress address, int timeout) throws IOException {
            call(mConnectSocketAddress, delegate, address, timeout);
        }

        @Override
        protected void bind(InetAddress host, int port) throws IOException {
            call(mBind, delegate, host, port);
        }

        @Override
        protected void listen(int backlog) throws IOException {
            call(mListen, delegate, backlog);
        }

        @Override
        protected void accept(SocketImpl s) throws IOException {
            call(mAccept, delegate, s);
        }

        @Override
        protected int available() throws IOException {
            return (Integer) call(mAvailable, delegate);
        }

        @Override
        protected void close() throws IOException {
            call(mClose, delegate);
        }

        @Override
        protected void shutdownInput() throws IOException {
            call(mShutdownInput, delegate);
        }

        @Override
        protected void shutdownOutput() throws IOException {
            call(mShutdownOutput, delegate);
        }

        @Override
        protected void sendUrgentData(int data) throws IOException {
            call(mSendUrgentData, delegate, data);
        }

        @Override
        protected boolean supportsUrgentData() {
            return (Boolean) get(mSupportsUrgentData, delegate);
        }

        @Override
        protected FileDescriptor getFileDescriptor() {
            return (FileDescriptor) get(mFileDescriptor, delegate);
        }

        @Override
        protected InetAddress getInetAddress() {
            return (InetAddress) get(mInetAddress, delegate);
        }

        @Override
        protected int getPort() {
            return (Integer) get(mPort, delegate);
        }

        @Override
        protected int getLocalPort() {
            return (Integer) get(mLocalPort, delegate);
        }

        @Override
        public void setOption(int optID, Object value) throws SocketException {
            // The int-keyed option methods are public on SocketImpl, so they are called directly
            // without reflection.
            delegate.setOption(optID, value);
        }

        @Override
        public Object getOption(int optID) throws SocketException {
            return delegate.getOption(optID);
        }

        @Override
        protected <T> void setOption(SocketOption<T> name, T value) throws IOException {
            // Goes through mSetOption, which is null when the platform had no SocketOption
            // methods.
            call(mSetOption, delegate, name, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T> T getOption(SocketOption<T> name) throws IOException {
            return (T) call(mGetOption, delegate, name);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Set<SocketOption<?>> supportedOptions() {
            return (Set<SocketOption<?>>) get(mSupportedOptions, delegate);
        }

        @Override
        protected InputStream getInputStream() throws IOException {
            // Each call wraps the platform stream anew; every byte read through any wrapper is fed
            // to received.
            final InputStream in = (InputStream) call(mInputStream, delegate);
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    int b = in.read();
                    if (b >= 0) received(new byte[] {(byte) b}, 0, 1);
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    // Only real data is passed on: -1 at end of stream and 0-byte reads are
                    // skipped.
                    if (n > 0) received(b, off, n);
                    return n;
                }

                @Override
                public int available() throws IOException {
                    return in.available();
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }
            };
        }

        @Override
        protected OutputStream getOutputStream() throws IOException {
            final OutputStream out = (OutputStream) call(mOutputStream, delegate);
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    // The byte is reported only after the platform write returns, so a write that
                    // throws is never parsed.
                    sent(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    // Zero-length writes are skipped because sent would read b[off] as the first
                    // byte of a head.
                    if (len > 0) sent(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                }

                @Override
                public void close() throws IOException {
                    out.close();
                }
            };
        }

        /**
         * Gathers a request head from the bytes written. While a request waits for its response,
         * written bytes are its body and are ignored.
         */
        private synchronized void sent(byte[] b, int off, int len) {
            // Bytes written while a request awaits its response are taken as its body and never
            // parsed, whatever they contain.
            if (notHttp || pending != null) return;
            if (head.size() == 0) {
                // A request line starts with an upper-case method name; TLS and others do not.
                if (b[off] < 'A' || b[off] > 'Z') {
                    notHttp = true;
                    return;
                }
                // The clock starts when the first byte of each new request head is written.
                startTime = System.currentTimeMillis();
            }
            // The buffer never grows past MAX_HEAD; bytes beyond that limit are dropped.
            head.write(b, off, Math.min(len, MAX_HEAD - head.size()));
            byte[] bytes = head.toByteArray();
            int end = headEnd(bytes);
            if (end < 0) {
                // A head that fills MAX_HEAD without a blank line marks the connection as not
                // HTTP; a shorter one simply waits for more bytes.
                notHttp = bytes.length >= MAX_HEAD;
                return;
            }
            // Any body bytes after the blank line in the same write are discarded with the buffer;
            // later body writes are skipped because pending is now set.
            head.reset();
            pending = request(new String(bytes, 0, end, StandardCharsets.ISO_8859_1));
            // request returns null for a request line that is not HTTP/1.x, which ends tracking
            // for the connection.
            notHttp = pending == null;
        }

        /**
         * Gathers the response head from the bytes read and, once it is complete, collects the
         * exchange. Interim 1xx heads (except 101) are skipped; the body is ignored.
         */
        private void received(byte[] b, int off, int len) {
            // The finished record is held here and collected after the lock is released, so
            // HttpCollector never runs while this socket's state is locked.
            HttpData done = null;
            synchronized (this) {
                // No request waiting means these are body bytes or untracked traffic.
                if (pending == null) return;
                head.write(b, off, Math.min(len, MAX_HEAD - head.size()));
                byte[] bytes = head.toByteArray();
                int end;
                // Several heads can arrive in one buffer. Example: "HTTP/1.1 100
                // Continue\r\n\r\nHTTP/1.1 200 OK\r\n\r\n" skips the 100 head, refills the buffer
                // with the rest, and records 200 on the next pass.
                while (done == null && (end = headEnd(bytes)) >= 0) {
                    String statusLine = new String(bytes, 0, end, StandardCharsets.ISO_8859_1).split("\r\n")[0];
                    String[] parts = statusLine.split(" ");
                    // Example: "HTTP/1.1 200 OK" and "HTTP/1.1 204" both pass, since the reason
                    // phrase is optional; "ICY 200 OK" or a non-numeric code fails and stops
                    // tracking.
                    if (parts.length < 2 || !parts[0].startsWith("HTTP/1.") || !parts[1].matches("\\d{3}")) {
                        notHttp = true;
                        pending = null;
                        head.reset();
                        return;
                    }
                    head.reset();
                    // A 101 status is taken as the final response and closes the exchange, unlike
                    // the other 1xx statuses.
                    if (parts[1].charAt(0) == '1' && !parts[1].equals("101")) {
                        // Only the bytes after the interim head are kept, so the next head can be
                        // parsed from the start of the buffer.
                        head.write(bytes, end + 4, bytes.length - end - 4);
                        bytes = head.toByteArray();
                    } else {
                        // The buffer was already reset, so the body bytes that came in with this
                        // head are dropped.
                        pending.setStatus(parts[1]);
                        pending.setEndTime(System.currentTimeMillis());
                        done = pending;
                        pending = null;
                    }
                }
                // No final head within MAX_HEAD bytes: the request is abandoned uncollected and
                // the connection is no longer tracked.
                if (done == null && head.size() >= MAX_HEAD) {
                    notHttp = true;
                    pending = null;
                }
            }
            if (done != null) collect(done);
        }

        /**
         * Reads the request line and Host header of a request head; null when it is not HTTP/1.x.
         */
        private HttpData request(String text) {
            String[] lines = text.split("\r\n");
            String[] parts = lines[0].split(" ");
            // Example: "GET /a?b=1 HTTP/1.1" splits into three parts. A line with an extra space
            // or an HTTP/2 preface does not, so the result is null.
            if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) return null;

            String target = parts[1];
            // A request to a proxy names the whole URL, e.g. "http://a.com/b?c"
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int query = target.indexOf('?');

            String host = null;
            for (int i = 1; i < lines.length; i++) {
                // The header name is matched without regard to case; if several Host lines appear,
                // the last one wins.
                if (lines[i].regionMatches(true, 0, "Host:", 0, 5)) {
                    host = lines[i].substring(5).trim();
                    // Drop the port, but not the colons of an IPv6 literal like "[::1]"
                    int colon = host.lastIndexOf(':');
                    // Example: "a.com:8080" becomes "a.com", and "[::1]:80" becomes "[::1]"
                    // because its last colon comes after ']'. "[::1]" and "a.com" stay as they
                    // are, since no colon comes after the last ']' (or the colon index -1 is not
                    // greater than -1).
                    if (colon > host.lastIndexOf(']')) host = host.substring(0, colon);
                }
            }
            // A request with no Host header is recorded under the remote IP address.
            if (host == null) host = getInetAddress().getHostAddress();

            HttpData data = new HttpData();
            data.setProtocol("http");
            data.setHostName(host);
            // The port comes from the socket's remote end, not from the Host header.
            data.setPort(getPort());
            data.setMethod(parts[0]);
            data.setPathName(query < 0 ? target : target.substring(0, query));
            if (NetworkOption.getParam() && query >= 0) data.setParams(target.substring(query + 1));
            // The start time comes from the first written byte of this head, which sent recorded.
            data.setStartTime(startTime);
            return data;
        }

        private void collect(HttpData data) {
            CoreContext coreContext = CoreContext.getInstance();
            // The blacklist is matched against host, port and path such as "a.com:80/b", with no
            // scheme or query. It applies only once the core is initialized with an option.
            if (coreContext.isInit() && coreContext.getOption() != null
                    && coreContext.getOption().getURLBlacklist().isFilteredURL(data.getHostName() + ":" + data.getPort() + data.getPathName())) {
                Logger.d("MPM", LogOption.Type.SOCKET, "MPMSocketFactory", "Filtered : " + data);
                return;
            }
            Logger.d("MPM", LogOption.Type.SOCKET, "MPMSocketFactory", "Collect : " + data);
            // collect runs inside the caller's read, so a collector failure is logged and
            // swallowed instead of breaking the read.
            try {
                HttpCollector.collect(data);
            } catch (RuntimeException e) {
                // The record is lost, but the caller's read must not fail because of it.
                Logger.e("MPM", LogOption.Type.SOCKET, "MPMSocketFactory", "Collect failed : " + e);
            }
        }
    }
}
