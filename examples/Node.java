import cn.lanrotec.kvstore.proto.BlockRequest;
import cn.lanrotec.kvstore.rpc.RpcClientFactory;
import cn.lanrotec.kvstore.rpc.RpcServer;

import io.grpc.StatusRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Starts node ID's server with a Processor that upper-cases, then runs a command a line from standard input:
// "INDEX TEXT" informs node INDEX of TEXT, "block INDEX ID" asks node INDEX to block node ID.
public class Node {
    public static void main(String[] args) throws IOException {
        // The server answers each payload with its upper-cased text; args[0] is this node's id.
        RpcServer.startServer(Integer.parseInt(args[0]), 4, input -> new String(input).toUpperCase().getBytes());
        // Stops the server when the JVM exits, including after standard input closes.
        Runtime.getRuntime().addShutdownHook(new Thread(RpcServer::stop));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            // Splits only at the first space, so TEXT may itself contain spaces.
            String[] words = line.split(" ", 2);
            try {
                if (words[0].equals("block")) {
                    // ids[0] is the node asked to block, ids[1] the node to be blocked.
                    String[] ids = words[1].split(" ");
                    BlockRequest request = BlockRequest.newBuilder().setId(Integer.parseInt(ids[1])).build();
                    System.out.println(RpcClientFactory.getClient(Integer.parseInt(ids[0])).addBlockNode(request).getBl());
                } else {
                    System.out.println(new String(RpcClientFactory.inform(Integer.parseInt(words[0]), words[1].getBytes())));
                }
            } catch (IOException | StatusRuntimeException e) {
                // A failed call prints its message and the loop reads the next line.
                System.out.println(e.getMessage());
            }
        }
    }
}
