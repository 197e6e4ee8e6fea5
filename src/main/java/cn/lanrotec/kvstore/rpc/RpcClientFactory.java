/*
 * Keeps one lazily built gRPC blocking stub per server index and sends raw byte payloads through
 * it. inform first asks RpcServer whether that index is on the local block list, then wraps the
 * bytes in a Request, calls process on the stub and unwraps the Response. Any gRPC status failure,
 * including a blocked index, reaches the caller as an IOException naming the target host and port.
 */
package cn.lanrotec.kvstore.rpc;

import cn.lanrotec.kvstore.common.KvStoreConfig;
import cn.lanrotec.kvstore.proto.KeyStoreGrpc;
import cn.lanrotec.kvstore.proto.Request;
import cn.lanrotec.kvstore.proto.Response;

import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.IOException;

public class RpcClientFactory {
    /**
     * Slots are indexed by server number and filled on first use, so the array length must equal
     * KvStoreConfig.getServersNum().
     */
    private static KeyStoreGrpc.KeyStoreBlockingStub[] clients = null;

    /**
     * The whole method is synchronized on the class, so each index gets exactly one channel and
     * stub. An index outside the configured server count throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized KeyStoreGrpc.KeyStoreBlockingStub getClient(int index) {
        if (clients == null) {
            initialization();
        }

        if (clients[index] == null) {
            synchronized (clients) {
                // Builds a plaintext channel to that server's configured host and RPC port.
                ManagedChannel channel = ManagedChannelBuilder.forAddress(KvStoreConfig.getHost(index),
                                                                          KvStoreConfig.getRpcPort(index)).usePlaintext()
                                                                                                          .build();
                KeyStoreGrpc.KeyStoreBlockingStub stub = KeyStoreGrpc.newBlockingStub(channel);
                clients[index] = stub;
            }
        }
        return clients[index];
    }

    public static byte[] inform(int index, byte[] info) throws IOException {
        try {
            if (!RpcServer.isConnected(index)) {
                // A blocked index is reported as UNAVAILABLE and converted by the catch below, the
                // same way as a real transport failure.
                throw new StatusRuntimeException(Status.UNAVAILABLE);
            }
            Request request = Request.newBuilder().setInput(ByteString.copyFrom(info)).build();
            Response response = getClient(index).process(request);
            return response.getOutput().toByteArray();
        } catch (StatusRuntimeException e) {
            throw new IOException("connection refused: " + KvStoreConfig.getHost(index) + ":" +
                                  KvStoreConfig.getRpcPort(index));
        }
    }

    private static void initialization() {
        clients = new KeyStoreGrpc.KeyStoreBlockingStub[KvStoreConfig.getServersNum()];
    }
}
