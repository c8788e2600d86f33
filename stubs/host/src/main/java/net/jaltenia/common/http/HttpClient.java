package net.jaltenia.common.http;

/**
 * Stand-in for the host's HTTP client bean (declared in HostApplication); the loader only has it
 * injected.
 */
public class HttpClient {
}
