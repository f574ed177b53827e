// Stand-in for Google Play services' ClientSettings: handed to each client; nothing in it is read.
package internal;

public final class ClientSettings {
}
