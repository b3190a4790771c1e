// Stand-in for the SkyWalking agent's Config (the agent core is served by no registry): only Config.Agent.SERVICE_NAME.
package org.apache.skywalking.apm.agent.core.conf;

public class Config {

    public static class Agent {
        public static String SERVICE_NAME = "";
    }
}
