/*
 * Runs the single gRPC endpoint of this process, with all state held in static fields. startServer
 * builds it only while no server exists. It serves requests on a fixed-size thread pool and starts
 * a background thread that waits for termination and then shuts that pool down. The service hands
 * each request's bytes to a Processor and returns its output. It also records node ids that peers
 * report through addBlockNode. isConnected reads that block list, and RpcClientFactory checks it
 * before every outbound call.
 */
package cn.lanrotec.kvstore.rpc;

import cn.lanrotec.kvstore.common.KvStoreConfig;
import cn.lanrotec.kvstore.processor.Processor;
import cn.lanrotec.kvstore.proto.BlockRequest;
import cn.lanrotec.kvstore.proto.BlockResponse;
import cn.lanrotec.kvstore.proto.KeyStoreGrpc;
import cn.lanrotec.kvstore.proto.Request;
import cn.lanrotec.kvstore.proto.Response;

import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RpcServer implements Closeable {
    private final static Logger LOG = LogManager.getLogger();
    /**
     * Holds node ids as decimal strings. It is copy-on-write because gRPC pool threads add entries
     * while client threads read it in isConnected.
     */
    private static List<String> blockList = new CopyOnWriteArrayList<>();
    /**
     * Stays -1 until startServer has run.
     */
    private static int rpcServerId = -1;
    private static Server server;
    private static ExecutorService executor;

    /**
     * Assigns the static server, executor and id as a side effect. The resulting instance is not
     * kept.
     */
    private RpcServer(int id, int grpcThreadNum, Processor processor) {
        rpcServerId = id;
        server = ServerBuilder.forPort(KvStoreConfig.getRpcPort(id))
                              .addService(new RpcServerImpl(processor)).executor(executor = Executors.newFixedThreadPool(
                        grpcThreadNum)).build();
    }

    public static void startServer(int id, int grpcThreadNum, Processor processor) throws IOException {
        // Later calls do nothing once a server exists, even with a different id or processor.
        if (server == null) {
            new RpcServer(id, grpcThreadNum, processor);
            server.start();
            LOG.info("gRPCServer started, listening on " + KvStoreConfig.getRpcPort(id));
            // Blocks until the server terminates, for example after stop calls shutdownNow. It
            // then shuts down the request pool so its threads can exit.
            Thread thread = new Thread(() -> {
                try {
                    server.awaitTermination();
                    executor.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }
    }

    public static int getRpcServerId() {
        return rpcServerId;
    }

    public static void stop() {
        if (server != null) {
            LOG.info("*** shutting down gRPC server since JVM is shutting down");
            server.shutdownNow();
        }
    }

    public void close() throws IOException {}

    public static boolean isConnected(int id){
        // An id counts as connected unless a peer has reported it through addBlockNode. For
        // example, after a BlockRequest with id 3, isConnected(3) returns false.
        return !blockList.contains(String.valueOf(id));
    }

    private class RpcServerImpl extends KeyStoreGrpc.KeyStoreImplBase {
        Processor processor = null;

        public RpcServerImpl(Processor processor) {
            this.processor = processor;
        }

        @Override
        public void process(Request request, StreamObserver<Response> responseStreamObserver) {
            byte[] input = request.getInput().toByteArray();
            byte[] output = processor.process(input);
            Response response = Response.newBuilder().setOutput(ByteString.copyFrom(output)).build();
            responseStreamObserver.onNext(response);
            responseStreamObserver.onCompleted();
        }

        @Override
        public void addBlockNode(BlockRequest request, StreamObserver<BlockResponse> responseStreamObserver) {
            String blockId = String.valueOf(request.getId());
            // Duplicates are allowed. The reply is always true, whether or not the id was already
            // listed.
            blockList.add(blockId);
            BlockResponse response = BlockResponse.newBuilder().setBl(true).build();
            responseStreamObserver.onNext(response);
            responseStreamObserver.onCompleted();
        }
    }
}
