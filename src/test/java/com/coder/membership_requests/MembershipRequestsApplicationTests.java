/*
 * Integration tests that start the whole application against an in-memory H2 database and exercise
 * the membership endpoints under /member_service through MockMvc, with some tests calling the
 * service and repository directly. Each test begins with an empty repository. The saveTwo helper
 * goes through the HTTP save path and checks its numbering. The stored helper writes records
 * straight to the repository with a chosen number, and updateStatus runs a service status change
 * and then reloads the record. Registration numbers are checked against the form MEM/<current
 * year>/ followed by a three-digit sequence, which grows past three digits after 999.
 */
package com.coder.membership_requests;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.coder.membership_requests.model.MembershipModel;
import com.coder.membership_requests.repository.MembershipRepository;
import com.coder.membership_requests.service.MembershipService;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The H2 URL replaces the configured datasource for the test context, and turning the Eureka
 * client off lets the context start without registering with a discovery server.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:membership", "eureka.client.enabled=false"})
@AutoConfigureMockMvc
class MembershipRequestsApplicationTests {

    private static final String BASE = "/member_service";
    // Built once from the current year, so in year Y the first number a test expects is MEM/Y/001.
    private static final String PREFIX = "MEM/" + Year.now().getValue() + "/";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private MembershipRepository membershipRepository;

    @Autowired
    private MembershipService membershipService;

    @BeforeEach
    void clear() {
        // Wiping every record before each test restarts numbering at 001 and keeps counts exact;
        // saveTwo relies on this when it expects 001 and 002.
        membershipRepository.deleteAll();
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    // Expects input status and registration date to be handled differently: the first entry is
    // sent as ACTIVE but comes back INACTIVE, so a supplied status is not kept on save. Its
    // missing registrationDate becomes today, while the second entry's supplied date is kept.
    // Numbers follow list order.
    private void saveTwo() throws Exception {
        mockMvc.perform(json(post(BASE + "/saveAll"),
                "[{\"memberCode\":\"C1\",\"memberName\":\"Asha\",\"memberEmailId\":\"a@x.org\",\"memberMobileNo\":\"111\",\"loginId\":\"u1\",\"status\":\"ACTIVE\",\"areaOfInterest\":[\"music\"]},"
                        + "{\"memberCode\":\"C2\",\"memberName\":\"Ravi\",\"memberEmailId\":\"r@x.org\",\"memberMobileNo\":\"222\",\"loginId\":\"u2\",\"registrationDate\":\"2020-01-05\"}]"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.savedMemberships[0].registrationNo").value(PREFIX + "001"))
                .andExpect(jsonPath("$.savedMemberships[0].status").value("INACTIVE"))
                .andExpect(jsonPath("$.savedMemberships[0].registrationDate").value(LocalDate.now().toString()))
                .andExpect(jsonPath("$.savedMemberships[1].registrationNo").value(PREFIX + "002"))
                .andExpect(jsonPath("$.savedMemberships[1].registrationDate").value("2020-01-05"));
    }

    // Bypasses service numbering by saving under PREFIX plus the given suffix. It seeds an old
    // block reason and a blocked date three days back, so status tests can see whether those
    // fields get cleared.
    private MembershipModel stored(String code, String loginId, LocalDate expiry) {
        MembershipModel m = new MembershipModel();
        m.setRegistrationNo(PREFIX + code);
        m.setLoginId(loginId);
        m.setStatus("INACTIVE");
        m.setMemberBlockReason("old");
        m.setMemberBlockedDate(LocalDate.now().minusDays(3));
        m.setMemberExpiryDate(expiry);
        return membershipRepository.save(m);
    }

    // Passes the reason "spam" and reloads by id, so the assertions see the persisted state rather
    // than the service's return value.
    private MembershipModel updateStatus(MembershipModel m, String status) {
        membershipService.updateMemberStatus(m.getRegistrationNo(), m.getLoginId(), status, "spam");
        return membershipRepository.findById(m.getRegistrationNo()).orElseThrow();
    }

    @Test
    void saveAllNumbersAndSkipsStoredDuplicates() throws Exception {
        saveTwo();
        mockMvc.perform(json(put(BASE + "/update/" + PREFIX + "002"), "{\"memberEmailId\":\"a@x.org\",\"memberMobileNo\":\"111\"}"));
        // Same email and mobile as two stored records, or as an earlier entry of the list: skipped,
        // and no number is used up.
        mockMvc.perform(json(post(BASE + "/saveAll"),
                "[{\"memberEmailId\":\"a@x.org\",\"memberMobileNo\":\"111\"},{\"memberEmailId\":\"a@x.org\",\"memberMobileNo\":\"999\"},"
                        + "{\"memberEmailId\":\"a@x.org\",\"memberMobileNo\":\"999\"}]"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.savedMemberships", hasSize(1)))
                .andExpect(jsonPath("$.savedMemberships[0].registrationNo").value(PREFIX + "003"))
                .andExpect(jsonPath("$.duplicateMessages", hasSize(2)))
                .andExpect(jsonPath("$.duplicateMessages[0]").value("Memberhsip already exists for Email:a@x.org"));
    }

    @Test
    void numberingContinuesAfterHighestStoredNumberOfTheYear() throws Exception {
        // Seeds 007 and then 002; the next number is 008, so numbering follows the highest stored
        // sequence, not the latest insert or the row count.
        stored("007", "u1", null);
        stored("002", "u1", null);
        mockMvc.perform(json(post(BASE + "/saveAll"), "[{\"memberEmailId\":\"n@x.org\",\"memberMobileNo\":\"5\"}]"))
                .andExpect(jsonPath("$.savedMemberships[0].registrationNo").value(PREFIX + "008"));
        // With 999 and 1000 stored, the next number is 1001. Sequences are compared as numbers
        // ("999" sorts after "1000" as text), and they are not capped at three digits.
        stored("999", "u1", null);
        stored("1000", "u1", null);
        mockMvc.perform(json(post(BASE + "/saveAll"), "[{\"memberEmailId\":\"m@x.org\",\"memberMobileNo\":\"6\"}]"))
                .andExpect(jsonPath("$.savedMemberships[0].registrationNo").value(PREFIX + "1001"));
    }

    @Test
    void concurrentSavesGetDistinctNumbers() {
        // Eight saves run in parallel through the service with distinct emails, so the duplicate
        // check skips none. Two saves given the same number would clash on the id and leave fewer
        // than eight rows.
        IntStream.range(0, 8).parallel().forEach(i -> {
            MembershipModel m = new MembershipModel();
            m.setMemberEmailId(i + "@x.org");
            membershipService.saveAllMemberships(List.of(m));
        });
        assertEquals(8, membershipRepository.count());
    }

    @Test
    void readsByRegistrationNoMemberCodeLoginAndStatus() throws Exception {
        saveTwo();
        mockMvc.perform(get(BASE + "/single/" + PREFIX + "002"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.memberName").value("Ravi"));
        // An unknown number answers 404 with a plain-text body rather than JSON.
        mockMvc.perform(get(BASE + "/single/" + PREFIX + "099"))
                .andExpect(status().isNotFound()).andExpect(content().string("Membership record does not exist!"));
        mockMvc.perform(get(BASE + "/fetch-member-by-membercode/C1"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.registrationNo").value(PREFIX + "001"))
                .andExpect(jsonPath("$.areaOfInterest[0]").value("music"));
        mockMvc.perform(get(BASE + "/fetch-member-by-membercode/NO-SUCH")).andExpect(status().isNotFound());
        mockMvc.perform(get(BASE + "/fetch-all-member")).andExpect(jsonPath("$", hasSize(2)));
        mockMvc.perform(get(BASE + "/getAllMembershipsByLoginId/u2"))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].memberCode").value("C2"));
        // Both records are INACTIVE, including the one posted as ACTIVE, so the ACTIVE query finds
        // none.
        mockMvc.perform(get(BASE + "/members/INACTIVE")).andExpect(jsonPath("$", hasSize(2)));
        mockMvc.perform(get(BASE + "/members/ACTIVE")).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void updateCopiesFieldsAndAnswers404ForUnknownNumber() throws Exception {
        saveTwo();
        mockMvc.perform(json(put(BASE + "/update/" + PREFIX + "001"), "{\"memberName\":\"Asha K\",\"loginId\":\"u9\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.memberName").value("Asha K"))
                .andExpect(jsonPath("$.memberEmailId").doesNotExist())
                .andExpect(jsonPath("$.status").value("INACTIVE"));
        assertEquals("u9", membershipRepository.findById(PREFIX + "001").orElseThrow().getLoginId());
        mockMvc.perform(json(put(BASE + "/update/" + PREFIX + "099"), "{\"memberName\":\"x\"}"))
                .andExpect(status().isNotFound());
    }

    @Test
    void deleteMultipleRemovesTheListedNumbers() throws Exception {
        saveTwo();
        // Lists one existing and one unknown number. The call still returns true, and only 001 is
        // removed.
        mockMvc.perform(json(post(BASE + "/delete-multiple"), "[\"" + PREFIX + "001\",\"" + PREFIX + "099\"]"))
                .andExpect(status().isOk()).andExpect(content().string("true"));
        assertFalse(membershipRepository.existsById(PREFIX + "001"));
        assertEquals(1, membershipRepository.count());
    }

    @Test
    void updateStatusActivatesForOneYearAndShowsDaysLeft() throws Exception {
        saveTwo();
        // The lower-case "active" is accepted and stored upper-case. Expiry is set one year from
        // today, and expiryDaysLeft is the day gap between them, 365 or 366 depending on leap
        // days.
        mockMvc.perform(json(post(BASE + "/updateStatus"),
                "{\"registrationNo\":\"" + PREFIX + "001\",\"loginId\":\"u1\",\"status\":\"active\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("Status Updated Successfully"));
        LocalDate today = LocalDate.now();
        mockMvc.perform(get(BASE + "/single/" + PREFIX + "001"))
                .andExpect(jsonPath("$.status").value("ACTIVE"))
                .andExpect(jsonPath("$.memberVerificationDate").value(today.toString()))
                .andExpect(jsonPath("$.memberExpiryDate").value(today.plusYears(1).toString()))
                .andExpect(jsonPath("$.expiryDaysLeft").value((int) (today.plusYears(1).toEpochDay() - today.toEpochDay())));
    }

    @Test
    void expiryDaysLeftIsNeverNegative() {
        // An expiry five days past gives 0, not -5, while ten days ahead gives 10.
        assertEquals(0, stored("001", "u1", LocalDate.now().minusDays(5)).getExpiryDaysLeft());
        assertEquals(10, stored("002", "u1", LocalDate.now().plusDays(10)).getExpiryDaysLeft());
    }

    @Test
    void updateStatusBranches() {
        LocalDate today = LocalDate.now();

        // Blocking stamps the passed reason, today's date and ADMIN as the blocker, and clears the
        // expiry date.
        MembershipModel blocked = updateStatus(stored("001", "u1", today.plusDays(30)), "Blocked");
        assertEquals("BLOCKED", blocked.getStatus());
        assertEquals("spam", blocked.getMemberBlockReason());
        assertEquals(today, blocked.getMemberBlockedDate());
        assertEquals("ADMIN", blocked.getMemberBlockedBy());
        assertNull(blocked.getMemberExpiryDate());

        // Setting inactive clears the expiry and the old block reason and date that stored seeded.
        MembershipModel inactive = updateStatus(stored("002", "u1", today.plusDays(30)), "inactive");
        assertEquals("INACTIVE", inactive.getStatus());
        assertNull(inactive.getMemberExpiryDate());
        assertNull(inactive.getMemberBlockReason());
        assertNull(inactive.getMemberBlockedDate());

        // Renewing a record that expires in 30 days adds a year to that date, not to today. It
        // sets the verification date to today and leaves the status unchanged.
        MembershipModel extended = updateStatus(stored("003", "u1", today.plusDays(30)), "renew");
        assertEquals(today.plusDays(30).plusYears(1), extended.getMemberExpiryDate());
        assertEquals(today, extended.getMemberVerificationDate());
        assertEquals("INACTIVE", extended.getStatus());

        // With no expiry date, a renewal counts the year from today. The upper-case RENEW is
        // handled the same as renew.
        assertEquals(today.plusYears(1), updateStatus(stored("004", "u1", null), "RENEW").getMemberExpiryDate());

        // An unrecognised status such as PENDING leaves the status and expiry alone but still
        // clears the block reason and date.
        MembershipModel other = updateStatus(stored("006", "u1", today.plusDays(30)), "PENDING");
        assertEquals("INACTIVE", other.getStatus());
        assertNull(other.getMemberBlockReason());
        assertNull(other.getMemberBlockedDate());
        assertEquals(today.plusDays(30), other.getMemberExpiryDate());
    }

    @Test
    void updateStatusFindsNoRecordUnderAnotherLogin() {
        // The lookup needs the registration number and login to match. Under u2 it throws
        // NoSuchElementException, and the u1 record stays INACTIVE.
        stored("001", "u1", null);
        assertThrows(NoSuchElementException.class,
                () -> membershipService.updateMemberStatus(PREFIX + "001", "u2", "ACTIVE", null));
        assertEquals("INACTIVE", membershipRepository.findById(PREFIX + "001").orElseThrow().getStatus());
    }
}
