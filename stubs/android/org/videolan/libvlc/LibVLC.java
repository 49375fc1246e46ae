/*
 * Stand-in for the LibVLC renderer (org.videolan.libvlc.LibVLC), which decodes and draws the camera's stream natively
 * and is not rebuilt here. It does what the video screens rely on: readMedia opens a TCP connection to the media URL's
 * host and port and asks for the media (DESCRIBE, as RTSP does); the answer gives the video size (x-Dimensions) and, for
 * a recording, its length (Range). Then come Playing, the video size to the IVideoPlayer once a surface is attached,
 * Vout, position changes while playing and EndReached at the media's length; when the connection fails,
 * EncounteredError. Nothing is decoded: the stream's bytes are read and, while recording, kept in the recording file;
 * a snapshot is a plain image of the asked size.
 */
package org.videolan.libvlc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

public class LibVLC {
	private static final String TAG = "LibVLC";
	private static final int CONNECT_TIMEOUT = 1000;
	/** Position changes are reported every TICK ms while playing. */
	private static final int TICK = 500;

	private static LibVLC sInstance;

	private Media mMedia;
	private IVideoPlayer mPlayer;
	private boolean mAttached;
	private boolean mIomx;
	private FileOutputStream mRecord;
	private String mRecordPath;

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (sInstance == null)
			sInstance = new LibVLC();
		return sInstance;
	}

	/** A URL stays as it is; a local path becomes a file:// URI. */
	public static String nativeToURI(String path) {
		return path.contains("://") ? path : "file://" + path;
	}

	public void setIomx(boolean enable) {
		mIomx = enable;
	}

	public void readMedia(String mrl, String publicIp, Integer publicPort, boolean direct) {
		readMedia(mrl, false, publicIp, publicPort, direct);
	}

	/**
	 * Starts playing mrl. The public address (from STUN) and the direct flag serve the real renderer's NAT traversal;
	 * a TCP stream needs neither.
	 */
	public synchronized void readMedia(String mrl, boolean novideo, String publicIp, Integer publicPort, boolean direct) {
		close(false);
		mMedia = new Media(mrl);
		mMedia.start();
	}

	public synchronized void play() {
		Media m = mMedia;
		if (m != null && m.connected && !m.playing && !m.ended) {
			m.since = System.currentTimeMillis();
			m.playing = true;
			event(m, EventHandler.MediaPlayerPlaying, new Bundle());
		}
	}

	public synchronized void pause() {
		Media m = mMedia;
		if (m != null && m.playing) {
			m.base = time(m);
			m.playing = false;
			event(m, EventHandler.MediaPlayerPaused, new Bundle());
		}
	}

	public synchronized void stop() {
		close(true);
	}

	public synchronized void destroy() {
		close(false);
		closeRecord();
		synchronized (LibVLC.class) {
			if (sInstance == this)
				sInstance = null;
		}
	}

	public synchronized boolean isPlaying() {
		return mMedia != null && mMedia.playing;
	}

	public synchronized long getTime() {
		return mMedia == null ? 0 : time(mMedia);
	}

	public synchronized void setTime(long time) {
		Media m = mMedia;
		if (m == null)
			return;
		m.base = Math.max(0, m.length > 0 ? Math.min(time, m.length) : time);
		m.since = System.currentTimeMillis();
	}

	public synchronized long getLength() {
		return mMedia == null ? 0 : mMedia.length;
	}

	public synchronized float getPosition() {
		return mMedia == null || mMedia.length <= 0 ? 0f : (float) time(mMedia) / mMedia.length;
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
		attachSurface(surface, player, 0, 0);
	}

	public synchronized void attachSurface(Surface surface, IVideoPlayer player, int width, int height) {
		mPlayer = player;
		mAttached = true;
		if (mMedia != null)
			vout(mMedia);
	}

	public synchronized void detachSurface() {
		mAttached = false;
	}

	/** Writes a plain (black) PNG image of the asked size; there must be video to take it from. */
	public synchronized boolean takeSnapShot(String file, int width, int height) {
		if (mMedia == null || !mMedia.connected || width <= 0 || height <= 0)
			return false;
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(pixels);
			byte[] row = new byte[1 + width * 3];
			for (int y = 0; y < height; y++)
				z.write(row);
			z.close();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "snapshot " + file, e);
			return false;
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	public synchronized boolean isRecordable() {
		return mMedia != null && mMedia.connected;
	}

	/** Keeps the stream's bytes in file until StopRecording. */
	public synchronized boolean StartRecording(String file) {
		if (!isRecordable() || mRecord != null)
			return false;
		try {
			mRecord = new FileOutputStream(file);
			mRecordPath = file;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "recording " + file, e);
			return false;
		}
	}

	/** Closes the recording and reports its path (event 276). */
	public synchronized void StopRecording() {
		if (mRecord == null)
			return;
		closeRecord();
		Bundle b = new Bundle();
		b.putString("data", mRecordPath);
		EventHandler.getInstance().callback(EventHandler.MediaPlayerRecording, b);
	}

	private void closeRecord() {
		if (mRecord != null) {
			try {
				mRecord.close();
			} catch (IOException e) {
			}
			mRecord = null;
		}
	}

	private long time(Media m) {
		long t = m.playing ? m.base + System.currentTimeMillis() - m.since : m.base;
		return m.length > 0 ? Math.min(t, m.length) : t;
	}

	private void close(boolean stopped) {
		Media m = mMedia;
		if (m == null)
			return;
		if (stopped)
			event(m, EventHandler.MediaPlayerStopped, new Bundle());
		m.closed = true;
		mMedia = null;
		try {
			m.socket.close();
		} catch (IOException e) {
		}
	}

	private void vout(Media m) {
		if (m.connected && mAttached && mPlayer != null && m.width > 0) {
			mPlayer.setSurfaceSize(m.width, m.height, m.width, m.height, 1, 1);
			event(m, EventHandler.MediaPlayerVout, new Bundle());
		}
	}

	/** Only the current media reports events. */
	private synchronized void event(Media m, int event, Bundle b) {
		if (m == mMedia && !m.closed)
			EventHandler.getInstance().callback(event, b);
	}

	private synchronized void connected(Media m) {
		m.connected = true;
		m.playing = true;
		m.since = System.currentTimeMillis();
		event(m, EventHandler.MediaPlayerPlaying, new Bundle());
		vout(m);
	}

	/** Reports the position; true once the media has ended. */
	private synchronized boolean tick(Media m, boolean eof) {
		if (m.closed)
			return true;
		if (m.playing && !eof)
			event(m, EventHandler.MediaPlayerPositionChanged, new Bundle());
		if (eof || m.playing && m.length > 0 && time(m) >= m.length) {
			m.base = time(m);
			m.playing = false;
			m.ended = true;
			event(m, EventHandler.MediaPlayerEndReached, new Bundle());
			return true;
		}
		return false;
	}

	private synchronized void record(byte[] buf, int n) {
		if (mRecord != null) {
			try {
				mRecord.write(buf, 0, n);
			} catch (IOException e) {
				Log.e(TAG, "recording " + mRecordPath, e);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("stream closed");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	/** One media being played: connects, reads the description, then reads the stream. */
	private class Media extends Thread {
		final String mrl;
		final Socket socket = new Socket();
		volatile boolean closed;
		boolean connected, playing, ended;
		int width, height;
		long length, base, since;

		Media(String mrl) {
			super("LibVLC " + mrl);
			this.mrl = mrl;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				URI uri = new URI(mrl);
				socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), CONNECT_TIMEOUT);
				socket.getOutputStream().write(("DESCRIBE " + mrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("UTF-8"));
				InputStream in = socket.getInputStream();
				String status = readLine(in);
				if (!status.startsWith("RTSP/1.0 200"))
					throw new IOException(status);
				for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
					if (line.startsWith("x-Dimensions:")) {
						String[] size = line.substring(13).trim().split(",");
						width = Integer.parseInt(size[0].trim());
						height = Integer.parseInt(size[1].trim());
					} else if (line.startsWith("Range: npt=0-")) {
						length = (long) (Double.parseDouble(line.substring(13).trim()) * 1000);
					}
				}
				connected(this);
				socket.setSoTimeout(TICK);
				byte[] buf = new byte[4096];
				long next = System.currentTimeMillis() + TICK;
				boolean eof = false;
				while (!eof) {
					try {
						int n = in.read(buf);
						eof = n < 0;
						if (n > 0)
							record(buf, n);
					} catch (SocketTimeoutException e) {
					}
					if (eof || System.currentTimeMillis() >= next) {
						next += TICK;
						if (tick(this, eof))
							break;
					}
				}
			} catch (Exception e) {
				if (!closed) {
					Log.i(TAG, "cannot play " + mrl + ": " + e);
					event(this, EventHandler.MediaPlayerEncounteredError, new Bundle());
				}
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
