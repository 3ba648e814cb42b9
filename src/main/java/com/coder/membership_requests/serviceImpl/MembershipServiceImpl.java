/*
 * Carries out the membership operations on top of the JPA repository, which arrives through the
 * Lombok-generated constructor. The batch save reads the highest number already used under the
 * current year's MEM prefix once, then walks the input in order. It skips entries whose email and
 * mobile pair is already stored or appeared earlier in the batch, numbers the rest consecutively,
 * and stores them in one saveAll. Lookups throw NoSuchElementException when nothing matches.
 * Status changes set or clear the verification, expiry and block fields together with the status,
 * while a plain update leaves those fields alone.
 */
package com.coder.membership_requests.serviceImpl;

import com.coder.membership_requests.model.MembershipModel;
import com.coder.membership_requests.model.SaveToMembershipResponse;
import com.coder.membership_requests.repository.MembershipRepository;
import com.coder.membership_requests.service.MembershipService;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class MembershipServiceImpl implements MembershipService {

    @Autowired
    private final MembershipRepository membershipRepository;

    /**
     * The registration number is the primary key, so findById looks it up directly; a missing
     * record raises an exception instead of returning null.
     */
    @Override
    public MembershipModel getSingleMembership(String registrationNo) {
        Optional<MembershipModel> membershipOp = membershipRepository.findById(registrationNo);
        if (membershipOp.isEmpty()) {
            throw new NoSuchElementException("Membership record does not exist!");
        }
        return membershipOp.get();
    }

    @Override
    public List<MembershipModel> fetchAllMembership() {
        return membershipRepository.findAll();
    }

    @Override
    public List<MembershipModel> getAllMembershipsByLoginId(String loginId) {
        return membershipRepository.findAllByLoginId(loginId);
    }

    @Override
    public synchronized SaveToMembershipResponse saveAllMemberships(List<MembershipModel> memberships) {
        String prefix = "MEM";
        int currentYear = Year.now().getValue();
        // The year is part of the prefix, so the first save in a new year finds no match below and
        // numbering starts again at 1.
        String idPrefix = prefix + "/" + currentYear + "/";

        List<MembershipModel> savedMemberships = new ArrayList<>();
        List<String> duplicateMessages = new ArrayList<>();

        // Get latest number once. The method is synchronized, so two saves never read the same one.
        List<String> existingIds = membershipRepository.findTopByPrefix(idPrefix, PageRequest.of(0, 1));

        // Stays 1 when nothing matches the prefix, when the latest id does not split into three
        // parts, or when its last part is not an integer.
        int nextNumber = 1;
        if (!existingIds.isEmpty()) {
            String latestId = existingIds.get(0);
            // For example "MEM/Y/042" splits into three parts, parts[2] is "042", parseInt gives
            // 42 and nextNumber becomes 43.
            String[] parts = latestId.split("/");

            if (parts.length == 3) {
                try {
                    nextNumber = Integer.parseInt(parts[2]) + 1;
                } catch (NumberFormatException e) {
                    // If format isn't right, start from 1
                    nextNumber = 1;
                }
            }
        }

        // Only entries that pass the duplicate check consume a number, so the saved records get
        // consecutive numbers with no gaps left by skipped ones.
        for (MembershipModel m : memberships) {
            // Stored rows and the entries already taken from this list are checked.
            List<MembershipModel> exists = membershipRepository.checkDuplicateRecords(m.getMemberEmailId(), m.getMemberMobileNo());
            // A null email or mobile never counts as a match within the batch.
            boolean inList = savedMemberships.stream().anyMatch(s -> m.getMemberEmailId() != null && m.getMemberEmailId().equals(s.getMemberEmailId())
                    && m.getMemberMobileNo() != null && m.getMemberMobileNo().equals(s.getMemberMobileNo()));
            if (!exists.isEmpty() || inList) {
                // The skipped entry gets no registration number, and the message names only its
                // email.
                duplicateMessages.add("Memberhsip already exists for Email:" + m.getMemberEmailId());
                continue;
            }
            // %03d pads to at least three digits, so 7 becomes "007" while 1000 stays "1000"; this
            // is why the prefix query sorts by length before value.
            String formattedNumber = String.format("%03d", nextNumber++);
            m.setRegistrationNo(idPrefix + formattedNumber);

            // A supplied registration date is kept; only a missing one defaults to today.
            if (m.getRegistrationDate() == null) {
                m.setRegistrationDate(LocalDate.now());
            }
            // Any status sent in is overwritten; a record becomes ACTIVE only through
            // updateMemberStatus.
            m.setStatus("INACTIVE");
            savedMemberships.add(m);
        }

        // One saveAll runs after the loop, and the response carries the entities it returns, not
        // the input objects.
        List<MembershipModel> saved = membershipRepository.saveAll(savedMemberships);
        SaveToMembershipResponse response = new SaveToMembershipResponse();
        response.setSavedMemberships(saved);

        // Duplicates don't stop the batch: the other entries are saved and the messages are
        // returned alongside them.
        response.setDuplicateMessages(duplicateMessages);
        return response;
    }


    @Override
    public MembershipModel update(String registrationNo, MembershipModel membershipModel) {
        Optional<MembershipModel> membershipOp = membershipRepository.findById(registrationNo);
        if (membershipOp.isEmpty()) {
            throw new NoSuchElementException("Membership record does not exist!");
        }
        MembershipModel db = membershipOp.get();
        db.setMemberCode(membershipModel.getMemberCode());
        db.setMemberName(membershipModel.getMemberName());
        db.setMemberGuardiansName(membershipModel.getMemberGuardiansName());
        db.setMemberDateOfBirth(membershipModel.getMemberDateOfBirth());
        db.setMemberGender(membershipModel.getMemberGender());
        db.setMemberMobileNo(membershipModel.getMemberMobileNo());
        db.setMemberWhatsAppNo(membershipModel.getMemberWhatsAppNo());
        db.setMemberEmailId(membershipModel.getMemberEmailId());
        db.setMemberFullAddress(membershipModel.getMemberFullAddress());
        db.setMemberCity(membershipModel.getMemberCity());
        db.setMemberState(membershipModel.getMemberState());
        db.setMemberPinCode(membershipModel.getMemberPinCode());
        db.setTypeOfMembership(membershipModel.getTypeOfMembership());
        db.setAreaOfInterest(membershipModel.getAreaOfInterest());
        db.setDeclaration(membershipModel.getDeclaration());
        db.setHowDidTheyHear(membershipModel.getHowDidTheyHear());
        db.setMemberMessage(membershipModel.getMemberMessage());
        db.setReferenceMember(membershipModel.getReferenceMember());
        db.setReferenceDonation(membershipModel.getReferenceDonation());
        db.setRegistrationDate(membershipModel.getRegistrationDate());
        db.setLoginId(membershipModel.getLoginId());
        // saveAndFlush writes the change to the database at once rather than at transaction end.
        return membershipRepository.saveAndFlush(db);
    }

    @Override
    public boolean multipleDelete(List<String> registrationNos) {
        // Returns true once deleteAllById returns; any failure comes out as an exception, not as
        // false.
        membershipRepository.deleteAllById(registrationNos);
        return true;
    }

	@Override
	public MembershipModel fetchMemberByMemberCode(String memberCode) {
		// Looks up by member code, which is not the primary key.
		Optional<MembershipModel> result = membershipRepository.findByMemberCode(memberCode);
	 	if (result.isEmpty()) throw new NoSuchElementException("membership records not found !");
		return result.get();
     }



	@Override
	public boolean updateMemberStatus(String registrationNo, String loginId, String status, String memberBlockReason) {
	    // Both the registration number and the login id must match, so a record under another
	    // login id is reported as missing.
	    Optional<MembershipModel> membershipOp = membershipRepository.findByRegistrationNoAndLoginId(registrationNo, loginId);
	    if (membershipOp.isEmpty()) {
	        throw new NoSuchElementException("Membership record does not exist!");
	    }

	    MembershipModel membership = membershipOp.get();

	    // Calling equalsIgnoreCase on the literal lets a null status fall through to the final
	    // branch without a NullPointerException.
	    if ("BLOCKED".equalsIgnoreCase(status)) {
	        membership.setStatus("BLOCKED");
	        membership.setMemberBlockReason(memberBlockReason);
	        membership.setMemberBlockedDate(LocalDate.now());
	        // The blocker is always recorded as the literal ADMIN, whoever made the call.
	        membership.setMemberBlockedBy("ADMIN");
//	        Blocked members keep no verification or expiry date
                membership.setMemberVerificationDate(null);
                membership.setMemberExpiryDate(null);
	    } 
	    else if ("ACTIVE".equalsIgnoreCase(status)) {
	        membership.setStatus("ACTIVE");
//	        If active - set verification date to today and expiry date to one year later
                LocalDate today = LocalDate.now();
                membership.setMemberVerificationDate(today);
                // plusYears(1) on a leap day gives the last day of February in the following year.
                LocalDate expiry = today.plusYears(1);
                membership.setMemberExpiryDate(expiry);
            }
            else if ("INACTIVE".equalsIgnoreCase(status)) {
                membership.setStatus("INACTIVE");
//	          If inactive - clear verification, expiry and block details
                membership.setMemberVerificationDate(null);
                membership.setMemberExpiryDate(null);
                membership.setMemberBlockReason(null);
                membership.setMemberBlockedDate(null);
            }
            else if ("RENEW".equalsIgnoreCase(status)) {
                LocalDate today = LocalDate.now();
                // Renewal is verified as of today
                membership.setMemberVerificationDate(today);

                LocalDate newExpiry;
                // If current membership is still active, extend it
                LocalDate currentExpiry = membership.getMemberExpiryDate();
                // An expiry of today or later is extended from that date, so the remaining time is
                // kept; an expiry in the past, or none at all, restarts from today.
                if (currentExpiry != null && !currentExpiry.isBefore(today)) {
                  newExpiry = currentExpiry.plusYears(1);
                } else{
                // If expired, renewal starts today
                     newExpiry = today.plusYears(1);
            }
                membership.setMemberExpiryDate(newExpiry);
            }
            else {
//	            Any other status only clears the block details

                membership.setMemberBlockReason(null);
                // The status and the dates are left unchanged here, so an unknown or null value
                // still ends in a save and a true result.
                membership.setMemberBlockedDate(null);

            }

            // Every branch reaches this save, so the method either returns true or throws.
            membershipRepository.save(membership);
            return true;
	}

    @Override
    public List<MembershipModel> getMembersByStatus(String status) {
        // The status is passed to the repository as given, while this class only ever writes the
        // uppercase values BLOCKED, ACTIVE and INACTIVE.
        return membershipRepository.findByStatus(status);
    }
}
