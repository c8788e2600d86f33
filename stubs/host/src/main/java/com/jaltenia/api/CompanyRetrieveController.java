package com.jaltenia.api;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.jaltenia.company.auth.CompanyRetrieveService;
import com.jaltenia.security.encrypt.RSAUtils;
import com.jaltenia.user.User;
import com.jaltenia.user.UserService;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the host's account retrieval: an unknown contact is registered as a new user with
 * an open retrieval, which an administrator approves.
 */
@RestController
public class CompanyRetrieveController {

    private final UserService userService;

    private final CompanyRetrieveService companyRetrieveService;

    public CompanyRetrieveController(UserService userService, CompanyRetrieveService companyRetrieveService) {
        this.userService = userService;
        this.companyRetrieveService = companyRetrieveService;
    }

    /**
     * encrypt: the contact, RSA-encrypted with the stand-in's public key and base64'd.
     */
    @PostMapping("/retrieve/userExist")
    public Map<String, Object> userExist(HttpServletRequest request) throws Exception {
        String contact = dealWithMobile(RSAUtils.decryptByDefaultPrivateKey(request.getParameter("encrypt")));
        User user = userService.findByContact(contact);
        if (user == null) {
            user = userService.register(contact);
            companyRetrieveService.create(user.getId());
            return Collections.singletonMap("exist", false);
        }
        return Collections.singletonMap("exist", true);
    }

    /**
     * Approves the retrieval with this id, or every open one when no id is given.
     */
    @PostMapping("/admin/retrieve/approve")
    public Map<String, Object> approve(@RequestParam(required = false) Long id) {
        if (id == null) {
            companyRetrieveService.batchUpdate(null);
        } else {
            companyRetrieveService.updateRetrieve(id);
        }
        return Collections.singletonMap("approved", id == null ? "all" : id);
    }

    public String dealWithMobile(String contact) {
        return contact.trim().replaceAll("[\\s-]", "");
    }
}
