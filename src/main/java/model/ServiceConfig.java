/*
 * Holds the connection and identity settings for one service. The broker host, port, credentials
 * and name prefix feed the connection and every exchange and queue name. The entity id, service
 * name and version form the full name used for queues and error reports. The constructor fills
 * those eight values, while instance key, parallel flag and parallel size keep their defaults
 * (null, false, 0) until set.
 */
package model;

public class ServiceConfig {
    private String serviceName;
    private String version;
    private long businessEntityId;
    private String rabbitMqHost;
    private int rabbitMqPort;
    private String rabbitMqUsername;
    private String rabbitMqPassword;
    /**
     * Prepended verbatim, with no separator, to every exchange and queue name the factory uses,
     * but not to routing keys.
     */
    private String rabbitMqPrefix;
    /**
     * Appended to queue names for unique queues, and copied into replies when the message options
     * ask for it.
     */
    private String instanceKey;
    private boolean parallelProcess;
    private int parallelSize;

    /**
     * Argument order differs from field order: the entity id comes second and the version third.
     * Version and host are both strings, so swapping them still compiles.
     */
    public ServiceConfig(String serviceName, long businessEntityId, String version, String rabbitMqHost, int rabbitMqPort, String rabbitMqUsername, String rabbitMqPassword, String rabbitMqPrefix) {
        this.serviceName = serviceName;
        this.version = version;
        this.rabbitMqHost = rabbitMqHost;
        this.rabbitMqPort = rabbitMqPort;
        this.rabbitMqUsername = rabbitMqUsername;
        this.rabbitMqPassword = rabbitMqPassword;
        this.rabbitMqPrefix = rabbitMqPrefix;
        this.businessEntityId = businessEntityId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRabbitMqHost() {
        return rabbitMqHost;
    }

    public void setRabbitMqHost(String rabbitMqHost) {
        this.rabbitMqHost = rabbitMqHost;
    }

    public int getRabbitMqPort() {
        return rabbitMqPort;
    }

    public void setRabbitMqPort(int rabbitMqPort) {
        this.rabbitMqPort = rabbitMqPort;
    }

    public String getRabbitMqUsername() {
        return rabbitMqUsername;
    }

    public void setRabbitMqUsername(String rabbitMqUsername) {
        this.rabbitMqUsername = rabbitMqUsername;
    }

    public String getRabbitMqPassword() {
        return rabbitMqPassword;
    }

    public void setRabbitMqPassword(String rabbitMqPassword) {
        this.rabbitMqPassword = rabbitMqPassword;
    }

    public String getRabbitMqPrefix() {
        return rabbitMqPrefix;
    }

    public void setRabbitMqPrefix(String rabbitMqPrefix) {
        this.rabbitMqPrefix = rabbitMqPrefix;
    }

    public boolean isParallelProcess() {
        return parallelProcess;
    }

    public void setParallelProcess(boolean parallelProcess) {
        this.parallelProcess = parallelProcess;
    }

    public int getParallelSize() {
        return parallelSize;
    }

    public void setParallelSize(int parallelSize) {
        this.parallelSize = parallelSize;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    public long getBusinessEntityId() {
        return businessEntityId;
    }

    public void setBusinessEntityId(long businessEntityId) {
        this.businessEntityId = businessEntityId;
    }

    /**
     * For entity id 7, service "orders" and version "v1", this returns "be_7:orders:v1".
     */
    public String getServiceFullName() {
        return "be_" + businessEntityId + ":" + serviceName + ":" + version;
    }
}
