package service;

/**
 * The replacement booking service's profile, password and members (ProfileUser, ChangeProfile, ChangePassWord, ViewMember, AddMember, UpdateMember, DeleteMember).
 */
public final class MemberApi {

    private MemberApi() {
    }
}
