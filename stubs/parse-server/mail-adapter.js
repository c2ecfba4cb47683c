// Stand-in for the backend's mail service: parse-server's emailAdapter. Instead of sending,
// it writes each mail to a file <timestamp>-<to>.txt (To/Subject/body) in options.dir or MAIL_DIR.
const fs = require('fs');
const path = require('path');

module.exports = function mailAdapter(options = {}) {
  const dir = options.dir || process.env.MAIL_DIR || path.join(__dirname, 'mail');
  return {
    // parse-server writes the verification/reset texts itself and calls only this.
    async sendMail({ to, subject, text }) {
      await fs.promises.mkdir(dir, { recursive: true });
      const name = `${Date.now()}-${String(to).replace(/[^\w@.+-]/g, '_')}.txt`;
      await fs.promises.writeFile(path.join(dir, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
    },
  };
};
