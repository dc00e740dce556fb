// Stand-in for ShareSDK's Platform (cn.sharesdk.framework, Mob; served only from Mob's own
// repository): a share target named by its NAME, and the parameters of one share. Android's share
// sheet takes text, a subject, a link and a local file; the web image, title link and share type
// are for the platforms' own SDKs and are not carried.
package cn.sharesdk.framework;

public class Platform {

    public static final int SHARE_WEBPAGE = 4;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {
        private String text;
        private String title;
        private String imagePath;
        private String url;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setShareType(int shareType) {
        }
    }
}
