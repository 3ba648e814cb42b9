/*
 * JPA entity mapped to the membership_info table, holding one membership application's personal,
 * contact, block, verification and expiry details, with Lombok supplying accessors and
 * constructors. The days left until expiry are derived when read and are not stored.
 */
package com.coder.membership_requests.model;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "membership_info")
@Data @NoArgsConstructor 
@AllArgsConstructor
public class MembershipModel {

    /**
     * No generated-value strategy, so the application must set the registration number before
     * persisting.
     */
    @Id
    private String registrationNo;
    private String memberCode;
    private String memberName;
    private String memberGuardiansName;
    private LocalDate memberDateOfBirth;
    private String memberGender;
    private String memberMobileNo;
    private String memberWhatsAppNo;
    private String memberEmailId;
    private String memberFullAddress;
    private String memberCity;
    private String memberState;
    private String memberPinCode;
    private String typeOfMembership;
    /**
     * Interests are stored as a separate collection table tied to this entity's key.
     */
    @ElementCollection
    private List<String> areaOfInterest;
    private String declaration;
    private String howDidTheyHear;
    private String memberMessage;
    private String referenceMember;
    private String referenceDonation;
    private LocalDate registrationDate;
    private String memberBlockReason;
    private LocalDate memberBlockedDate;
    private String memberBlockedBy;
    private LocalDate memberVerificationDate;
    private LocalDate memberExpiryDate;
    /**
     * Not persisted; the explicit getter below ignores this field's value.
     */
    @Transient
    private Integer expiryDaysLeft;
    private String loginId;
    private String status;

    // Days remaining until expiry, computed from today; never negative
    public int getExpiryDaysLeft() {
        // A missing expiry date reads the same as an expired one.
        if (memberExpiryDate == null) return 0;

        LocalDate today = LocalDate.now();
        // Uses the system default time zone; an expiry three days ago gives -3, clamped to 0
        // below.
        long days = ChronoUnit.DAYS.between(today, memberExpiryDate);
        return (int) Math.max(days, 0);
    }
}
