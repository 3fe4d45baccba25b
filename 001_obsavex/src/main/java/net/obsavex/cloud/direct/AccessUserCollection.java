/*
 * Keeps access users keyed by user name in a ConcurrentHashMap. Every read and write happens
 * between a ReadWriteLockEx acquire and release, so bulk replacement in reset runs as a single
 * locked step.
 */
package net.obsavex.cloud.direct;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

import system.util.concurrent.ReadWriteLockEx;

public class AccessUserCollection {
    private final Map<String, AccessUser> users = new ConcurrentHashMap<String, AccessUser>();
    private final ReadWriteLockEx lock = new ReadWriteLockEx();

    public AccessUser get(String userName) {
        lock.tryReadLock();
        try {
            return users.get(userName);
        } finally {
            lock.releaseReadLock();
        }
    }

    public void put(AccessUser user) {
        lock.tryWriteLock();
        try {
            users.put(user.getUserName(), user);
        } finally {
            lock.releaseWriteLock();
        }
    }

    public void clear() {
        lock.tryWriteLock();
        try {
            users.clear();
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Adds users without checking names. A later user with the same name replaces an earlier one,
     * and a null name throws NullPointerException from the map.
     */
    public void putAll(List<AccessUser> userList) {
        lock.tryWriteLock();
        try {
            for (AccessUser u : userList)
                users.put(u.getUserName(), u);
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Clears the map and refills it inside one write lock. Users whose name is null or empty are
     * skipped, and duplicates keep the last one: [a, b, a2] leaves a2 and b.
     */
    public void reset(List<AccessUser> userList) {
        lock.tryWriteLock();
        try {
            users.clear();
            for (AccessUser u : userList) {
                if (!StringUtils.isEmpty(u.getUserName()))
                    users.put(u.getUserName(), u);
            }
        } finally {
            lock.releaseWriteLock();
        }
    }

}
