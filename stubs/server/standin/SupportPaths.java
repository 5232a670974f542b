package standin;

/** The stand-in server's paths for this part of the app; see StandinServer. */
class SupportPaths {
    static void register(StandinServer server) {
    }
}
