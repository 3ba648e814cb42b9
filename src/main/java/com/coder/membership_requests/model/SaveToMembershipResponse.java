/*
 * Carries a batch save's result: the stored records and messages for skipped duplicates.
 */
package com.coder.membership_requests.model;

import java.util.List;

import lombok.Data;

@Data
public class SaveToMembershipResponse {

    private List<MembershipModel> savedMemberships;
    private List<String> duplicateMessages;
}
