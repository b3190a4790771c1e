/*
 * JUnit 5 extension that, before a test class, wipes target/rocketmq, starts a name server and a
 * broker in this JVM, creates the kit-order and kit-user topics, registers the broker and
 * publishes the name server address in the rocketmq.name-server system property; after the class
 * it shuts down the broker, then the name server. Every listening port comes from server(), which
 * asks the OS for a free one.
 */
package com.ixdeto.kit.rocketmq;

import java.io.File;
import java.net.ServerSocket;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.util.FileSystemUtils;

/** Name server and broker in this JVM on free ports, with the test topics; sets rocketmq.name-server. */
public class RocketMQServer implements BeforeAllCallback, AfterAllCallback {
    private NamesrvController namesrv;
    private BrokerController broker;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // Both system properties are set before any controller is created.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, "" + MQVersion.CURRENT_VERSION);
        System.setProperty("tls.server.mode", "disabled");
        File dir = new File("target/rocketmq").getAbsoluteFile();
        // Deleted so messages stored by an earlier run are not delivered again.
        FileSystemUtils.deleteRecursively(dir);
        NettyServerConfig namesrvNetty = server();
        namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        String address = "127.0.0.1:" + namesrvNetty.getListenPort();
        BrokerConfig config = new BrokerConfig();
        config.setNamesrvAddr(address);
        config.setBrokerIP1("127.0.0.1");
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.getPath());
        store.setStorePathCommitLog(dir + "/commitlog");
        // 4 << 20 is 4 MiB per commit log file.
        store.setMappedFileSizeCommitLog(4 << 20);
        store.setHaListenPort(server().getListenPort());
        // Each server() call picks a new port, so the name server, the broker and the HA listener
        // do not clash.
        broker = new BrokerController(config, server(), new NettyClientConfig(), store);
        broker.initialize();
        broker.start();
        for (String topic : new String[] {"kit-order", "kit-user"}) {
            // One read queue, one write queue, and permission 6, the read and write bits.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        }
        // Registers at once rather than waiting for the broker's periodic registration, so the
        // topics are known before the context starts.
        broker.registerBrokerAll(true, false, true);
        System.setProperty("rocketmq.name-server", address);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        broker.shutdown();
        namesrv.shutdown();
    }

    private static NettyServerConfig server() throws Exception {
        NettyServerConfig config = new NettyServerConfig();
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 lets the OS choose; closing the socket frees the port for the server.
            config.setListenPort(socket.getLocalPort());
        }
        return config;
    }
}
