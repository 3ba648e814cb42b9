/*
 * Defines the contract for reading, batch-creating, editing, deleting and changing the status of
 * membership records, with records keyed by registration number. The batch save returns both the
 * stored records and messages for skipped entries, so callers can see a partial success.
 */
package com.coder.membership_requests.service;

import com.coder.membership_requests.model.MembershipModel;
import com.coder.membership_requests.model.SaveToMembershipResponse;

import java.util.List;

public interface MembershipService {
    MembershipModel getSingleMembership(String registrationNo);

    MembershipModel fetchMemberByMemberCode(String memberCode);

    List<MembershipModel> fetchAllMembership();

    List<MembershipModel> getAllMembershipsByLoginId(String loginId);

    SaveToMembershipResponse saveAllMemberships(List<MembershipModel> memberships);

    MembershipModel update(String registrationNo, MembershipModel membership);

    boolean multipleDelete(List<String> registrationNumbers);
    /**
     * The status value is matched without regard to case.
     */
    boolean updateMemberStatus(String registrationNo, String loginId, String membershipStatus, String memberBlockReason);

    List<MembershipModel> getMembersByStatus(String status);
}
