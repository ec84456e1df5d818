/*
 * Runs the shared jobs through this part's main; here a default run writes previews, and -r writes
 * to svg/rawImages.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

class ContentExtracterTest extends PDFcontentExtracterJobs {
    @Override
    protected void main(String... args) throws Exception {
        ContentExtracter.main(args);
    }

    @Override
    protected boolean previewsByDefault() {
        return true;
    }

    @Override
    protected String rawImages() {
        return "svg/rawImages";
    }
}
