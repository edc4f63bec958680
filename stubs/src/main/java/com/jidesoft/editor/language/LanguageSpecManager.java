// Stand-in for JIDE's commercial com.jidesoft.editor.language: hands out the language spec of a language name.
package com.jidesoft.editor.language;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageSpecManager {
    private static final LanguageSpecManager INSTANCE = new LanguageSpecManager();

    private final Map<String, LanguageSpec> specs = new ConcurrentHashMap<>();

    public static LanguageSpecManager getInstance() {
        return INSTANCE;
    }

    public LanguageSpec getLanguageSpec(String name) {
        return specs.computeIfAbsent(name, LanguageSpec::new);
    }
}
