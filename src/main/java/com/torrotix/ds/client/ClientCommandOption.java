package com.torrotix.ds.client;

/**
 * A named option of the command line, given as "-name value".
 */
public class ClientCommandOption {

    /**
     * Where a command's option goes in its request: PATH fills the URL's {name} part, QUERY is
     * appended as name=value.
     */
    public enum ParamType { PATH, QUERY }

    private final String name;
    private final ParamType paramType;

    public ClientCommandOption(String name, ParamType paramType) {
        this.name = name;
        this.paramType = paramType;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an option that is not part of a request's URL.
     */
    public ParamType getParamType() {
        return paramType;
    }
}
