package kd.bos.nocode.restapi.service.sys.repository;

/**
 * The page size of a form's list, kept per app, form and user (0: the one set in the designer).
 */
public interface ListPageRepository {

    /** Keeps the page size, replacing the one kept before. */
    void save(String appId, String formId, long userId, int pageSize);

    /** The page size kept for the user, else the one set in the designer; null when none is kept. */
    Integer find(String appId, String formId, long userId);
}
