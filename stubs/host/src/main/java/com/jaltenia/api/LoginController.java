package com.jaltenia.api;

import javax.servlet.http.HttpServletRequest;

import com.jaltenia.security.authc.AuthenticatedToken;
import com.jaltenia.security.authc.SessionManager;
import com.jaltenia.tenant.Tenant;
import com.jaltenia.user.User;
import com.jaltenia.user.UserService;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the host's sign-in: POST /login with a known contact opens a session for that user;
 * it asks for no password.
 */
@RestController
public class LoginController {

    private final UserService userService;

    private final SessionManager sessionManager;

    public LoginController(UserService userService, SessionManager sessionManager) {
        this.userService = userService;
        this.sessionManager = sessionManager;
    }

    @GetMapping("/login")
    public String loginPage() {
        return "login";
    }

    @PostMapping("/login")
    public ResponseEntity<String> login(@RequestParam String contact, HttpServletRequest request) {
        User user = userService.findByContact(contact);
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("unknown contact");
        }
        sessionManager.open(request, new AuthenticatedToken(new Tenant(user.getTenantId(), user.getTenantType())));
        return ResponseEntity.ok("signed in " + user.getId());
    }
}
