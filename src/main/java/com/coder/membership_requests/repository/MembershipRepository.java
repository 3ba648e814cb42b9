package com.coder.membership_requests.repository;

import com.coder.membership_requests.model.MembershipModel;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The primary key is the registration number, so findById and deleteAllById take registration
 * numbers.
 */
public interface MembershipRepository extends JpaRepository<MembershipModel, String> {

//	Fetches the registration numbers that start with the given prefix, longest first and then in
//	descending order, so that 1000 comes before 999.
//	The pageable decides how many of them are returned.
    @Query("SELECT m.registrationNo\n" +
            "FROM MembershipModel m\n" +
            "WHERE m.registrationNo LIKE CONCAT(:prefix, '%')\n" +
            "ORDER BY LENGTH(m.registrationNo) DESC, m.registrationNo DESC\n")
    List<String> findTopByPrefix(@Param("prefix") String prefix, Pageable pageable);

    List<MembershipModel> findAllByLoginId(String loginId);

    Optional<MembershipModel> findByMemberCode(String memberCode);

    /**
     * A record matches only when both the email and the mobile number are equal. A record sharing
     * just one of them is not a duplicate. Several records may match.
     */
    @Query("SELECT m FROM MembershipModel m\n" +
            "WHERE m.memberEmailId = :memberEmailId\n" +
            "AND m.memberMobileNo = :memberMobileNo\n")
    List<MembershipModel> checkDuplicateRecords(
            @Param("memberEmailId") String memberEmailId,
            @Param("memberMobileNo") String memberMobileNo);

    void deleteByRegistrationNo(String registrationNo);

    // For checking duplicates individually
    boolean existsByMemberEmailIdAndMemberMobileNo(String memberEmailId, String memberMobileNo);

       List<MembershipModel> findByStatus(String status);

    /**
     * Both values must match, so a record is found only under the login it belongs to.
     */
    Optional<MembershipModel> findByRegistrationNoAndLoginId(String registrationNo, String loginId);
}
