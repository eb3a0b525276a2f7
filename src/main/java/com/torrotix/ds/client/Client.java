package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The command line client:
 * [-weburl URL] [-authtoken TOKEN | -username U -password P] COMMAND [-option value]... [INPUT]
 */
public class Client {

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Runs one command and returns the exit status: 0 when the server answered 2xx, else 1. An
     * INPUT file is sent as it is, an INPUT folder as a zip of its files.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        try {
            ClientConfiguration config = new ClientConfiguration();
            ParsedCommandLine line = new ParsedCommandLine(args);
            List<String> arguments = line.getArguments();
            ClientCommand command = arguments.isEmpty() ? null : config.getCommand(arguments.get(0));
            if (command == null) {
                printUsage(config, err);
                return 1;
            }
            if ("addVersionFiles".equals(command.getName())) {
                addVersionFiles(config, command, line);
                return 0;
            }

            String input = arguments.size() > 1 ? arguments.get(1) : null;
            int responseCode;
            if (input == null) {
                responseCode = command.execute(line, out, err, (InputStream) null);
            }
            else if (new File(input).isDirectory()) {
                responseCode = command.execute(line, out, err, new FileListerBuilder(new File(input)).build());
            }
            else {
                try (InputStream in = new FileInputStream(input)) {
                    responseCode = command.execute(line, out, err, in);
                }
            }
            return responseCode >= 200 && responseCode < 300 ? 0 : 1;
        }
        catch (Exception e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Sends the credentials the way ClientCommand does: username and password as preemptive
     * Basic authentication, else the token in an Authorization-Token header.
     */
    private static void addVersionFiles(ClientConfiguration config, ClientCommand command, ParsedCommandLine line)
            throws Exception {
        HttpClientBuilder builder = new HttpClientBuilder();
        String username = line.getOptionValue(config.getUsernameOption());
        String password = line.getOptionValue(config.getPasswordOption());
        final String authToken = line.getOptionValue(config.getAuthTokenOption());
        builder.setUsername(username);
        builder.setPassword(password);
        builder.setPreemptiveAuthentication(true);
        DefaultHttpClient client = builder.buildClient();
        if ((username == null || password == null) && authToken != null) {
            client.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(HttpRequest request, HttpContext context) {
                    request.setHeader("Authorization-Token", authToken);
                }
            });
        }

        String include = option(command, line, "include");
        String exclude = option(command, line, "exclude");
        new AddVersionFilesCommand(line.getOptionValue(config.getWebUrlOption()), client,
                option(command, line, "component"), option(command, line, "version"),
                new File(option(command, line, "base")), option(command, line, "offset"),
                include == null ? null : include.split(","), exclude == null ? null : exclude.split(","),
                Boolean.parseBoolean(option(command, line, "saveExecuteBits")),
                Boolean.parseBoolean(option(command, line, "verbose"))).execute();
    }

    private static String option(ClientCommand command, ParsedCommandLine line, String name) {
        return line.getOptionValue(command.getOptionByName(name));
    }

    private static void printUsage(ClientConfiguration config, PrintStream err) {
        err.println("Usage: [-weburl URL] [-authtoken TOKEN | -username U -password P] COMMAND [-option value]... [INPUT]");
        err.println("Commands:");
        for (ClientCommand command : config.getCommands()) {
            err.println("  " + command.getName() + " (" + String.join(", ", command.getAliases()) + "): "
                    + command.getDescription());
        }
    }
}
