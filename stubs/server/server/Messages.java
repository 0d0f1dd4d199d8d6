package server;

final class Messages {
    static void routes() {
    }
}
