/*
 * Drives the RPC layer against one node-0 server whose processor upper-cases input, covering
 * inform, an unserved node, blocking and stopping. Steps run in name order because each relies on
 * the server state the earlier ones leave.
 */
package cn.lanrotec.kvstore.rpc;

import cn.lanrotec.kvstore.common.KvStoreConfig;
import cn.lanrotec.kvstore.proto.BlockRequest;
import cn.lanrotec.kvstore.proto.Request;

import io.grpc.StatusRuntimeException;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// One server a JVM: the steps run in name order, and node 0 stays blocked and then stopped.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RpcTest {
    @BeforeClass
    public static void startNodeZero() throws IOException {
        RpcServer.startServer(0, 2, input -> new String(input).toUpperCase().getBytes());
    }

    @Test
    public void a_startAndInform() throws IOException {
        assertEquals("HELLO", new String(RpcClientFactory.inform(0, "hello".getBytes())));
        assertEquals("KV 2", new String(RpcClientFactory.inform(0, "kv 2".getBytes())));
        assertEquals(0, RpcServer.getRpcServerId());
    }

    @Test
    public void b_unreachable() {
        // The last configured id has no server started in this JVM, so inform cannot connect.
        int last = KvStoreConfig.getServersNum() - 1;
        IOException e = assertThrows(IOException.class, () -> RpcClientFactory.inform(last, new byte[0]));
        assertEquals("connection refused: localhost:50053", e.getMessage());
    }

    @Test
    public void c_block() {
        // Node 0 blocks itself, after which its inform calls fail with IOException.
        assertTrue(RpcClientFactory.getClient(0).addBlockNode(BlockRequest.newBuilder().setId(0).build()).getBl());
        assertThrows(IOException.class, () -> RpcClientFactory.inform(0, new byte[0]));
        // A direct process call on the client is still expected to return without throwing.
        RpcClientFactory.getClient(0).process(Request.getDefaultInstance());
    }

    @Test
    public void d_stop() {
        RpcServer.stop();
        assertThrows(StatusRuntimeException.class,
                     () -> RpcClientFactory.getClient(0).process(Request.getDefaultInstance()));
    }
}
