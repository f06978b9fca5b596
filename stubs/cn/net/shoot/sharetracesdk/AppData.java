// Stand-in for the ShareTrace SDK's install data (see ShareTrace): the channel and the raw
// install parameters.
package cn.net.shoot.sharetracesdk;

public class AppData {
    private final String channel;
    private final String paramsData;

    public AppData(String channel, String paramsData) {
        this.channel = channel;
        this.paramsData = paramsData;
    }

    public String getChannel() {
        return channel;
    }

    public String getParamsData() {
        return paramsData;
    }
}
