package jp.ac.calrito.fujiyoshi_lab.ContentsExtracter;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ContentsExtracterJobs;

class ContentsExtracterTest extends ContentsExtracterJobs {
    @Override
    protected void main(String... args) throws Exception {
        ContentsExtracter.main(args);
    }
}
