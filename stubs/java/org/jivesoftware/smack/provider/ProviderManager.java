package org.jivesoftware.smack.provider;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the modified smack client library: the IQ providers the app registers, looked up
 * by the child element's name and namespace when an IQ comes in.
 */
public class ProviderManager {
    private static final ProviderManager INSTANCE = new ProviderManager();

    private final ConcurrentHashMap<String, IQProvider> iqProviders = new ConcurrentHashMap<String, IQProvider>();

    public static ProviderManager getInstance() {
        return INSTANCE;
    }

    public void addIQProvider(String elementName, String namespace, IQProvider provider) {
        iqProviders.put(elementName + "\n" + namespace, provider);
    }

    public IQProvider getIQProvider(String elementName, String namespace) {
        return iqProviders.get(elementName + "\n" + namespace);
    }
}
