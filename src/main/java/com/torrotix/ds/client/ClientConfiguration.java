package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The client's options and commands. The commands are read from the resource commands.json
 * beside this class.
 */
public class ClientConfiguration {
    private final ClientCommandOption webUrlOption = new ClientCommandOption("weburl", null);
    private final ClientCommandOption authTokenOption = new ClientCommandOption("authtoken", null);
    private final ClientCommandOption usernameOption = new ClientCommandOption("username", null);
    private final ClientCommandOption passwordOption = new ClientCommandOption("password", null);
    private final List<ClientCommand> commands = new ArrayList<ClientCommand>();

    public ClientConfiguration() throws IOException, JSONException {
        InputStream in = ClientConfiguration.class.getResourceAsStream("commands.json");
        JSONArray array;
        try {
            array = new JSONObject(IO.readText(in)).getJSONArray("commands");
        }
        finally {
            IO.close(in);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            JSONArray aliases = json.optJSONArray("aliases");
            String[] aliasNames = new String[aliases == null ? 0 : aliases.length()];
            for (int j = 0; j < aliasNames.length; j++) {
                aliasNames[j] = aliases.getString(j);
            }
            ClientCommand command = new ClientCommand(this, json.getString("name"), aliasNames,
                    json.optString("description", null), json.getString("method"),
                    json.optString("contentType", null), json.getString("url"), json.optJSONObject("template"));
            JSONArray options = json.optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                command.addOption(new ClientCommandOption(option.getString("name"),
                        ClientCommandOption.ParamType.valueOf(option.getString("type"))));
            }
            commands.add(command);
        }
    }

    public ClientCommandOption getWebUrlOption() {
        return webUrlOption;
    }

    public ClientCommandOption getAuthTokenOption() {
        return authTokenOption;
    }

    public ClientCommandOption getUsernameOption() {
        return usernameOption;
    }

    public ClientCommandOption getPasswordOption() {
        return passwordOption;
    }

    public List<ClientCommand> getCommands() {
        return commands;
    }

    /**
     * Returns the command with this name or alias, or null.
     */
    public ClientCommand getCommand(String name) {
        for (ClientCommand command : commands) {
            if (command.getName().equals(name) || Arrays.asList(command.getAliases()).contains(name)) {
                return command;
            }
        }
        return null;
    }
}
