// STAND-IN for a real mail service (none can be reached here). Parse Server loads it as its
// emailAdapter; instead of sending, it writes each mail (to, subject, text) as a file into the
// folder named by options.folder. Parse Server builds the password reset and verification mails
// itself (text incl. the link) and hands them to sendMail.
const fs = require('fs');
const path = require('path');

function FileMailAdapter(options) {
  const folder = (options && options.folder) || path.join(process.cwd(), 'mail');
  fs.mkdirSync(folder, { recursive: true });

  return {
    sendMail({ to, subject, text }) {
      const safeTo = String(to).replace(/[^A-Za-z0-9@._-]/g, '_');
      const file = path.join(folder, `${Date.now()}-${safeTo}.txt`);
      fs.writeFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
      return Promise.resolve();
    },
  };
}

module.exports = FileMailAdapter;
