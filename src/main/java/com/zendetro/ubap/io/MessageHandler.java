/*
 * Handles server messages arriving on a Netty channel, choosing an action by numeric type and
 * ignoring any other type. Type 100 deletes the stored report with the message id and signals
 * success, type 6 parses a JSON strategy and saves it, and type 7 is only logged. Any pipeline
 * exception prints its trace and closes the channel.
 */
package com.zendetro.ubap.io;

import com.google.gson.Gson;
import com.zendetro.ubap.UbapAgent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;

import org.apache.cordova.api.LOG;

/**
 * 从服务器过来的消息处理器
 * 
 * 
 */
public class MessageHandler extends
		SimpleChannelInboundHandler<MessageProtocol.UbapMessage> {
	private static final String TAG = MessageHandler.class.getCanonicalName();
	private static Gson gson = new Gson();

	@Override
	protected void channelRead0(ChannelHandlerContext ctx,
			MessageProtocol.UbapMessage msg) throws Exception {
		if (UbapAgent.DEBUG)
			LOG.d(TAG, msg.getType() + "  " + msg.getAppKey() + "  "
					+ msg.getMessage());

		int type = msg.getType();
		String message = msg.getMessage();
		switch (type) {
		case 7:
			LOG.w(TAG, "应用通过验证，原因如下：" + message);
			break;
		case 100:// 终端上报一条信息返回（服务器上报后返回的信息）
			UbapAgent.deleteReportData(msg.getId());
			LOG.i(TAG, "数据上报成功");
			UbapAgent.sendSuccess();
			break;
		case 6:// 上报策略返回
			@SuppressWarnings("unchecked")
			Map<?, ?> map = gson.fromJson(message, Map.class);

			// Gson reads JSON numbers in an untyped Map as Double, hence the cast; a missing
			// reportStrategy throws, while a missing or malformed frequency leaves it at 0.
			int reportStrategy = ((Double) map.get("reportStrategy")).intValue();
			int frequency = 0;
			try {
				frequency = ((Double) map.get("frequency")).intValue();
			} catch (Exception e) {
			}
			UbapAgent.saveReportStrategy(reportStrategy, frequency);
			break;
		}

	}


	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}
}
