package app.layout.model2;

import app.collect.immutable.Status;

public interface MessageSink {
    void setSettings(Status settings);

    void setName(String serverName);
}
