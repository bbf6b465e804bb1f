/*
 * Routes three points in each game connection's Netty life to ConnectionProtection: the channel
 * turning active, the channel turning inactive, and every packet read. Each hook hands over the
 * connection itself and changes nothing in the original method. Refusing or closing a connection
 * is therefore left to ConnectionProtection.
 */
package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.ConnectionProtection;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * INTERVENTION: Hands connection opens, closes and received packets to the flood protection.
 */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

    /**
     * Runs at TAIL, once the connection holds its channel and remote address.
     */
    @Inject(
        method = "channelActive(Lio/netty/channel/ChannelHandlerContext;)V",
        at = @At("TAIL")
    )
    private void anticrashy$onChannelActive(ChannelHandlerContext ctx, CallbackInfo ci) {
        // The cast through Object is needed because the compiler types this as the mixin class,
        // not as Connection.
        ConnectionProtection.onConnectionOpen((Connection)(Object)this);
    }

    @Inject(
        method = "channelInactive(Lio/netty/channel/ChannelHandlerContext;)V",
        at = @At("HEAD")
    )
    private void anticrashy$onChannelInactive(ChannelHandlerContext ctx, CallbackInfo ci) {
        ConnectionProtection.onConnectionClose((Connection)(Object)this);
    }

    /**
     * At HEAD the packet is counted before the original read handles it.
     */
    @Inject(
        method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V",
        at = @At("HEAD")
    )
    private void anticrashy$onPacketReceived(ChannelHandlerContext ctx, Packet<?> packet, CallbackInfo ci) {
        ConnectionProtection.onPacketReceived((Connection)(Object)this, packet);
    }
}
