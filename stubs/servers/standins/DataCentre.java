/*
 * Stand-in for the UBAP data centre: the analytics node that receives the app's usage reports
 * (UbapAgent, NettyClient). It speaks the same length-prefixed protobuf frames (UbapMessage):
 * a config request (type 5) is answered by type 6 {"reportStrategy","frequency"} from its own
 * settings, the system properties ubap.dc.reportStrategy (default 0, immediate) and
 * ubap.dc.frequency (default 60000 ms); every other message is printed, appended to the file
 * named by ubap.dc.file (default target/ubap-datacentre.txt) and acknowledged by type 100
 * carrying that message's id.
 */
package standins;

import com.zendetro.ubap.io.MessageProtocol.UbapMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class DataCentre {

	public static void start(int port) throws Exception {
		EventLoopGroup group = new NioEventLoopGroup(2, new DefaultThreadFactory("data-centre", true));
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
								new ProtobufDecoder(UbapMessage.getDefaultInstance()),
								new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(),
								new Receiver());
					}
				});
		try {
			bootstrap.bind("127.0.0.1", port).sync();
		} catch (Exception e) {
			group.shutdownGracefully();
			throw e;
		}
	}

	static class Receiver extends SimpleChannelInboundHandler<UbapMessage> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, UbapMessage msg) throws Exception {
			if (msg.getType() == 5) {
				int strategy = Integer.parseInt(System.getProperty("ubap.dc.reportStrategy", "0"));
				int frequency = Integer.parseInt(System.getProperty("ubap.dc.frequency", "60000"));
				ctx.writeAndFlush(UbapMessage.newBuilder().setId(msg.getId()).setType(6).setAppKey(msg.getAppKey())
						.setMessage("{\"reportStrategy\":" + strategy + ",\"frequency\":" + frequency + "}").build());
				return;
			}
			String line = msg.getType() + "\t" + msg.getId() + "\t" + msg.getAppKey() + "\t" + msg.getMessage();
			System.out.println("data centre: " + line);
			File file = new File(System.getProperty("ubap.dc.file", "target/ubap-datacentre.txt"));
			synchronized (DataCentre.class) {
				if (file.getAbsoluteFile().getParentFile() != null)
					file.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
			ctx.writeAndFlush(UbapMessage.newBuilder().setId(msg.getId()).setType(100).setAppKey(msg.getAppKey()).build());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			cause.printStackTrace();
			ctx.close();
		}
	}
}
