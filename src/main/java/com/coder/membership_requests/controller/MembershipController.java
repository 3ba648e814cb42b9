/*
 * Exposes the membership operations as REST endpoints under /member_service, each handler passing
 * its path or body values to MembershipService and wrapping the result in a ResponseEntity. A
 * registration number contains slashes, so the single-record and update endpoints take it as three
 * path segments and rebuild it before calling the service. Some handlers map
 * NoSuchElementException from the service to 404. Handlers without a try block pass any exception
 * to Spring's default error handling.
 */
package com.coder.membership_requests.controller;

import com.coder.membership_requests.model.MembershipModel;
import com.coder.membership_requests.model.SaveToMembershipResponse;
import com.coder.membership_requests.service.MembershipService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/member_service")
@AllArgsConstructor
@RestController
public class MembershipController {

    /**
     * Lombok's all-args constructor takes this final field, so Spring supplies the service through
     * that constructor.
     */
    @Autowired
    private final MembershipService membershipService;

    @GetMapping(value = "/single/{prefix}/{year}/{code}")
    public ResponseEntity<?> getSingleRecord(@PathVariable String prefix, @PathVariable String year, @PathVariable String code) {
        // The segments are joined in order with slashes, so prefix "MR", year "24" and code "0015"
        // become "MR/24/0015". A missing record gives 404 with the exception message as the body.
        // Any other exception gives 500 with its message.
        try {
            // Concatenate the path variables to form the registration number
            String registrationNo = prefix + "/" + year + "/" + code;
            
            // Call the service method to get the membership details
            MembershipModel membership = membershipService.getSingleMembership(registrationNo);
            
            return ResponseEntity.ok(membership);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }


    @GetMapping(value = "/fetch-member-by-membercode/{memberCode}")
    public ResponseEntity<MembershipModel> fetchRecordByMemberCode(@PathVariable("memberCode") String memberCode) {
        // A missing member gives 404 with an empty body. Other exceptions are not caught here.
        try {
            MembershipModel result = membershipService.fetchMemberByMemberCode(memberCode);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (NoSuchElementException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }
    
  
    @GetMapping(value = "/fetch-all-member")
    public ResponseEntity<List<MembershipModel>> fetchAllRecords(){
        // 404 with no body is sent only when the service throws NoSuchElementException. Otherwise
        // the service's list is returned with 200.
        try {
            List<MembershipModel> result = membershipService.fetchAllMembership();
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (NoSuchElementException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }


    @GetMapping(value = "/getAllMembershipsByLoginId/{loginId}")
    public ResponseEntity<?> getAll(@PathVariable String loginId) {
        // The service's list is returned with 200 as it comes, with no not-found mapping.
        List<MembershipModel> result = membershipService.getAllMembershipsByLoginId(loginId);
        return ResponseEntity.ok(result);
    }

    @PostMapping(value = "/saveAll")
    public ResponseEntity<?> saveAll(@RequestBody List<MembershipModel> memberships) {
        // The whole list is handed to the service in one call, and its summary object is returned
        // with status 201.
        SaveToMembershipResponse result = membershipService.saveAllMemberships(memberships);
        return ResponseEntity.status(HttpStatus.CREATED).body(result);
    }
    
    @PutMapping(value = "/update/{prefix}/{year}/{code}")
    public ResponseEntity<?> update(@PathVariable String prefix, @PathVariable String year,
                                    @PathVariable String code, @RequestBody MembershipModel membershipModel) {
        try {
            // The registration number is rebuilt the same way as in getSingleRecord, and the
            // request body carries the new field values.
            String registrationNo = prefix + "/" + year + "/" + code;

            MembershipModel updated = membershipService.update(registrationNo, membershipModel);
            return ResponseEntity.ok(updated);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }

    @PostMapping("delete-multiple")
    public ResponseEntity<?> deleteMultiple(@RequestBody List<String> registrationNos) {
        // The service's boolean is sent as the body with 200 whether it is true or false.
        boolean result = membershipService.multipleDelete(registrationNos);
        return ResponseEntity.ok(result);
    }
    
    
    @PostMapping(value = "/updateStatus")
    public ResponseEntity<?> updateStatus(@RequestBody MembershipModel request) {
    	 // Only four fields of the request body are read: registration number, login id, status
    	 // and block reason. The fixed success message is returned once this call completes
    	 // without throwing.
    	 membershipService.updateMemberStatus(request.getRegistrationNo(), request.getLoginId(), request.getStatus(), request.getMemberBlockReason());
        // Prepare response data
        Map<String, String> response = new HashMap<>();
        response.put("message", "Status Updated Successfully");
 
        return ResponseEntity.ok(response);
    }
    
    

    @GetMapping("/members/{status}")
    public ResponseEntity<?> getMembersByStatus(@PathVariable String status) {
        // The status path segment is passed to the service as a raw string.
        List<MembershipModel> members = membershipService.getMembersByStatus(status);
        return ResponseEntity.ok(members);
    }

}
