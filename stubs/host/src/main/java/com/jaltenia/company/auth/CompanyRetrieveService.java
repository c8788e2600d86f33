package com.jaltenia.company.auth;

import java.util.List;

/**
 * Stand-in for the host's retrieval service.
 */
public interface CompanyRetrieveService {

    CompanyRetrieve create(Long userId);

    List<CompanyRetrieve> query(CompanyRetrieve example);

    CompanyRetrieve updateRetrieve(Long id);

    void batchUpdate(Long userId);
}
