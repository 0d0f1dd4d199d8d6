package server;

final class Calls {
    static void routes() {
    }
}
