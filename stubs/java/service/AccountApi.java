package service;

/**
 * The replacement booking service's sign-in, registration, version and card search (CheckVersion, Login, Register, IbharSearch).
 */
public final class AccountApi {

    private AccountApi() {
    }
}
