package server;

final class Contacts {
    static void routes() {
    }

    static void forget(long userId) {
    }
}
