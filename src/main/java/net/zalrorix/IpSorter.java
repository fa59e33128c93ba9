package net.zalrorix;

/**
 * Sorts the ips.
 */
public interface IpSorter {
    /**
     * Sorts the ips.
     *
     * @param ips to sort
     * @return the sorted ips
     */
    public String[] sort(String[] ips);
}
