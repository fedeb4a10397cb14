package jp.pelleria.debug;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import jp.tormetia.support.Str;

/**
 * Commands a page may give for testing, written name{argument} in its URL.
 */
public final class DebugCommands {

    private static final Map<String, Consumer<String>> commands = new LinkedHashMap<>();

    private DebugCommands() {}

    public static void register(String name, Consumer<String> command) {
        commands.put(name, command);
    }

    /**
     * Runs each registered command that the URL holds, with its argument.
     */
    public static void dispatch(String url) {
        for (Map.Entry<String, Consumer<String>> command : commands.entrySet()) {
            String argument = Str.getCustomSchemeArgument(command.getKey(), url);
            if (argument != null)
                command.getValue().accept(argument);
        }
    }
}
