// Stands in for Couchbase Lite 1.x's Replication (not usable here, see README): the maker's sync server is not rebuilt, so a started replication stays offline.
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Replication {

    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;

        ChangeEvent(Replication source) {
            this.source = source;
        }

        public Replication getSource() {
            return source;
        }
    }

    private final URL remoteUrl;
    private final boolean pull;
    private final List<ChangeListener> changeListeners = new ArrayList<>();
    private ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;

    public Replication(Database localDatabase, URL remoteUrl, boolean pull) {
        this.remoteUrl = remoteUrl;
        this.pull = pull;
    }

    public void setCookie(String name, String value, String path, long maxAge, boolean secure, boolean httpOnly) {
    }

    public void setContinuous(boolean continuous) {
    }

    public void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * Starting only reports REPLICATION_OFFLINE to the listeners, and setCookie and setContinuous
     * ignore their arguments. Couchbase Lite instead pulls or pushes documents with the remote.
     */
    public void start() {
        setStatus(ReplicationStatus.REPLICATION_OFFLINE);
    }

    public void stop() {
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    private void setStatus(ReplicationStatus newStatus) {
        status = newStatus;
        for (ChangeListener changeListener : new ArrayList<>(changeListeners)) {
            changeListener.changed(new ChangeEvent(this));
        }
    }

    @Override
    public String toString() {
        return (pull ? "PullReplication" : "PushReplication") + "[" + remoteUrl + "]";
    }
}
