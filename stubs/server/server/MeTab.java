package server;

final class MeTab {
    static void routes() {
    }
}
