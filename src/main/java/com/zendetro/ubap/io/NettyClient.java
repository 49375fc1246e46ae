/*
 * Sends report records to one data receiving node as UbapMessage protobuf frames, each with a
 * varint32 length in front; getInstance hands out a lazily created shared instance. connect
 * replaces any earlier connection and returns before the socket is up. Until the channel is
 * active, report checks isClosed and drops each record with a warning. Every public method
 * synchronizes on the instance, so connect, report and close never interleave. Incoming frames are
 * decoded to UbapMessage and passed to MessageHandler.
 */
package com.zendetro.ubap.io;

import android.util.Log;

import com.zendetro.ubap.UbapAgent;
import com.zendetro.ubap.model.ReportData;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * 数据上报客户端，与数据接收节点之间收发按长度前缀成帧的 UbapMessage
 */
public class NettyClient {

	private static NettyClient instance;

	/**
	 * Event loop of the current connection; replaced on each connect, null after close.
	 */
	private EventLoopGroup group;

	private Channel channel;

	/** 日志标识 */
	private static final String TAG = NettyClient.class.getCanonicalName();

	public static synchronized NettyClient getInstance() {
		if (instance == null) {
			instance = new NettyClient();
		}
		return instance;
	}

	/**
	 * 连接数据接收节点，先关闭原有连接；连接在后台建立，调用者需稍等再上报
	 * @param ip 节点地址
	 * @param port 节点端口
	 */
	public synchronized void connect(String ip, int port) {
		close();
		// One event-loop thread, created as a daemon thread (the true flag), so an open connection
		// does not keep the process alive.
		group = new NioEventLoopGroup(1, new DefaultThreadFactory("ubap-client", true));
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(group).channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ChannelPipeline pipeline = ch.pipeline();
						// Inbound data is split on its varint32 length and then parsed as
						// UbapMessage. Outbound handlers run from the tail back, so a message is
						// first encoded and then gets its length prefix.
						pipeline.addLast(new ProtobufVarint32FrameDecoder());
						pipeline.addLast(new ProtobufDecoder(MessageProtocol.UbapMessage.getDefaultInstance()));
						pipeline.addLast(new ProtobufVarint32LengthFieldPrepender());
						pipeline.addLast(new ProtobufEncoder());
						pipeline.addLast(new MessageHandler());
					}
				});
		ChannelFuture future = bootstrap.connect(ip, port);
		// The channel is stored before the connect finishes, so isClosed stays true until it
		// becomes active.
		channel = future.channel();
		// Only logs the outcome; a failed connect leaves the channel set but inactive, and nothing
		// here tries again.
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				if (!f.isSuccess()) {
					Log.e(TAG, "连接数据接收节点失败：" + f.cause());
				} else if (UbapAgent.DEBUG) {
					Log.d(TAG, "已连接数据接收节点：" + f.channel().remoteAddress());
				}
			}
		});
	}

	/**
	 * 上报一条数据：数据的标识、类型、内容和应用标识
	 * @param reportData 待上报数据
	 */
	public synchronized void report(ReportData reportData) {
		// Records sent while the connect is pending or after it failed are not queued; only their
		// id is logged.
		if (isClosed()) {
			Log.w(TAG, "连接未建立，数据未上报：" + reportData.getId());
			return;
		}
		MessageProtocol.UbapMessage.Builder builder = MessageProtocol.UbapMessage.newBuilder()
				.setId(reportData.getId())
				.setType(reportData.getType())
				.setMessage(reportData.getContent());
		// Protobuf builder setters reject null, so the app key field is set only when UbapAgent
		// returns one.
		String appKey = UbapAgent.getAppKey();
		if (appKey != null) {
			builder.setAppKey(appKey);
		}
		// writeAndFlush returns at once; the outcome of the send is not awaited here.
		channel.writeAndFlush(builder.build());
	}

	/**
	 * @return 连接未建立或已关闭时为true
	 */
	public synchronized boolean isClosed() {
		// A channel that is set but not yet connected, or already dropped, also counts as closed.
		return channel == null || !channel.isActive();
	}

	/**
	 * 关闭连接；可在收到应答的线程中调用，不等待关闭完成
	 */
	public synchronized void close() {
		// The fields are cleared at once, so a following isClosed or connect sees no channel even
		// while the old one is still shutting down.
		if (channel != null) {
			channel.close();
			channel = null;
		}
		if (group != null) {
			group.shutdownGracefully();
			group = null;
		}
	}
}
