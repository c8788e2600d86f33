package com.jaltenia.company.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the host: retrievals kept in memory. Approving one marks it finished.
 */
@Service
public class CompanyRetrieveServiceImpl implements CompanyRetrieveService {

    private final List<CompanyRetrieve> retrieves = new CopyOnWriteArrayList<>();

    @Override
    public synchronized CompanyRetrieve create(Long userId) {
        CompanyRetrieve retrieve = new CompanyRetrieve((long) retrieves.size() + 1, userId);
        retrieves.add(retrieve);
        return retrieve;
    }

    /**
     * Retrievals matching the example's non-null userId and finished.
     */
    @Override
    public List<CompanyRetrieve> query(CompanyRetrieve example) {
        return retrieves.stream()
                .filter(r -> example.getUserId() == null || example.getUserId().equals(r.getUserId()))
                .filter(r -> example.getFinished() == null || example.getFinished().equals(r.getFinished()))
                .collect(Collectors.toList());
    }

    @Override
    public CompanyRetrieve updateRetrieve(Long id) {
        CompanyRetrieve retrieve = retrieves.stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
        if (retrieve != null) {
            retrieve.setFinished(true);
        }
        return retrieve;
    }

    @Override
    public void batchUpdate(Long userId) {
        CompanyRetrieve example = new CompanyRetrieve();
        example.setUserId(userId);
        example.setFinished(false);
        query(example).forEach(r -> r.setFinished(true));
    }
}
