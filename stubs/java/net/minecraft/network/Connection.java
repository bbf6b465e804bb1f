// Stand-in for Minecraft's network connection (host): a netty handler that keeps its channel.
package net.minecraft.network;

import com.mojang.logging.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

import org.slf4j.Logger;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private Channel channel;
    private SocketAddress address;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
        this.address = this.channel.remoteAddress();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        this.disconnect(Component.literal("End of stream"));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        // The game hands each packet to its listener here; the stand-in has none.
    }

    public SocketAddress getRemoteAddress() {
        return this.address;
    }

    public void disconnect(Component reason) {
        if (this.isConnected()) {
            LOGGER.info("{} lost connection: {}", this.address, reason.getString());
            this.channel.close();
        }
    }

    public boolean isConnected() {
        return this.channel != null && this.channel.isOpen();
    }
}
